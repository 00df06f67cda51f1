package com.qualeto.model.domain.mobile;

/**
 * A user found by a user search.
 */
public class MobileUserSearchResult {
    private MobileUser user;

    MobileUserSearchResult() {
    }

    public MobileUser getUser() {
        return user;
    }
}
