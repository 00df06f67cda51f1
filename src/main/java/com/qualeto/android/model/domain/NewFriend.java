/*
 * Pairs a MobileUser with a description string, read back through getters; no method here changes
 * them after construction.
 */
package com.qualeto.android.model.domain;

import com.qualeto.model.domain.mobile.MobileUser;

public class NewFriend {
    private MobileUser user;
    private String description;
    /**
     * Package-private; leaves user and description null, so both getters return null for objects
     * made this way.
     */
    NewFriend() {}

    public NewFriend(MobileUser user, String description) {
        this.user = user;
        this.description = description;
    }

    public MobileUser getUser() {
        return user;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "NewFriend [user=" + user + ", description=" + description + "]";
    }
}
