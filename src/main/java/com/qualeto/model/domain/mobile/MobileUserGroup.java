package com.qualeto.model.domain.mobile;

/**
 * A group the login user puts his followings in.
 */
public class MobileUserGroup {
    private String name;

    MobileUserGroup() {
    }

    public String getName() {
        return name;
    }
}
