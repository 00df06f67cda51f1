package com.qualeto.model.domain.mobile;

/**
 * Whether the running version of the app is the newest, and the newest one.
 */
public class MobileAppUpdateInfo {

    public enum MobileVersionState {
        /**
         * The running version is the newest.
         */
        NEWEST,
        /**
         * A newer version is out, and the running one is still supported.
         */
        SUPPORT,
        /**
         * The running version is no longer supported.
         */
        MUST_UPDATE
    }

    private MobileVersionState versionState;
    private String newestVersion;
    private String releaseNote;
    private String downloadUrl;

    MobileAppUpdateInfo() {
    }

    public MobileVersionState getVersionState() {
        return versionState;
    }

    public String getNewestVersion() {
        return newestVersion;
    }

    public String getReleaseNote() {
        return releaseNote;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
