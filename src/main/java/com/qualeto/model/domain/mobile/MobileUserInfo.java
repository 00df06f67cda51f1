/*
 * Pairs a user with his counters; both stay null unless field mapping, as JacksonMapper does,
 * fills them.
 */
package com.qualeto.model.domain.mobile;

/**
 * A user with his counters.
 */
public class MobileUserInfo {
    private MobileUser user;
    private MobileUserDetail detail;

    MobileUserInfo() {
    }

    public MobileUser getUser() {
        return user;
    }

    public MobileUserDetail getDetail() {
        return detail;
    }
}
