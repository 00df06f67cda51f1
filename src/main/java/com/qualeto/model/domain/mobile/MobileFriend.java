package com.qualeto.model.domain.mobile;

/**
 * A friend of the login user on another app who has an account here.
 */
public class MobileFriend {
    private MobileUser user;
    /**
     * The friend's name on the other app.
     */
    private String displayName;
    /**
     * The display name of the other app, as MobileSocialConnectApp.getDisplayName gives it.
     */
    private String type;

    MobileFriend() {
    }

    public MobileUser getUser() {
        return user;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getType() {
        return type;
    }
}
