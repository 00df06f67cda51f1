/*
 * Pairs a user with his Weibo profile; with no setters, both stay null unless JSON field mapping
 * fills them.
 */
package com.qualeto.model.domain.mobile;

/**
 * A user here and his Weibo profile.
 */
public class MobileUserWithWeiboProfile {
    private MobileUser user;
    private MobileWeiboUserProfile weiboProfile;

    MobileUserWithWeiboProfile() {
    }

    public MobileUser getUser() {
        return user;
    }

    public MobileWeiboUserProfile getWeiboProfile() {
        return weiboProfile;
    }
}
