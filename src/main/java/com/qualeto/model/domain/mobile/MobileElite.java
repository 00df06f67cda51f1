package com.qualeto.model.domain.mobile;

/**
 * A user suggested to follow, with a line about him.
 */
public class MobileElite {
    private MobileUser user;
    private String introduction;

    MobileElite() {
    }

    public MobileUser getUser() {
        return user;
    }

    public String getIntroduction() {
        return introduction;
    }
}
