package com.qualeto.model.domain.mobile;

/**
 * The apps a user can sign in with and connect to.
 */
public enum MobileSocialConnectApp {
    SINA("新浪微博", "http://weibo.com/"), QQ("腾讯微博", "http://t.qq.com/");

    private String displayName;
    /**
     * The address that a user's page on the app starts with.
     */
    private String link;

    private MobileSocialConnectApp(String displayName, String link) {
        this.displayName = displayName;
        this.link = link;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getLink() {
        return link;
    }
}
