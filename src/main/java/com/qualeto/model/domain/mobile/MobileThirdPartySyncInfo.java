package com.qualeto.model.domain.mobile;

/**
 * Whether the login user connected an app, and whether his comments go to it too.
 */
public class MobileThirdPartySyncInfo {
    private MobileSocialConnectApp app;
    private boolean bound;
    private boolean sync;

    MobileThirdPartySyncInfo() {
    }

    public MobileSocialConnectApp getApp() {
        return app;
    }

    public boolean isBound() {
        return bound;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }
}
