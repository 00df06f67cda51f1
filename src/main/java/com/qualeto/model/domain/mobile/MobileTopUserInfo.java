package com.qualeto.model.domain.mobile;

/**
 * A user of the hot users list and how often he was liked.
 */
public class MobileTopUserInfo {
    private MobileUser user;
    private long likedCount;

    MobileTopUserInfo() {
    }

    public MobileUser getUser() {
        return user;
    }

    public long getLikedCount() {
        return likedCount;
    }
}
