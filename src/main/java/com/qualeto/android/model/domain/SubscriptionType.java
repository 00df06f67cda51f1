/*
 * Three subscription kinds, SITE, KEYWORD and HOT, each with a fixed label that getName returns.
 */
package com.qualeto.android.model.domain;

public enum SubscriptionType {
    SITE("网站"), KEYWORD("话题"), HOT("热点");

    private String name;

    private SubscriptionType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
