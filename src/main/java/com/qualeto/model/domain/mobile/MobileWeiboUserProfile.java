/*
 * Holds a Weibo screen name and avatar address; without setters, only field mapping from JSON sets
 * them.
 */
package com.qualeto.model.domain.mobile;

/**
 * A Weibo user's name and avatar.
 */
public class MobileWeiboUserProfile {
    private String weiboScreenName;
    private String avatarUrl;

    MobileWeiboUserProfile() {
    }

    public String getWeiboScreenName() {
        return weiboScreenName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
