/*
 * Pairs a subscription with the login user's subscribed state. It is Serializable, and so is its
 * subscription through IdModel, so the pair can be written whole, e.g. into a Bundle.
 */
package com.qualeto.model.domain.mobile;

import java.io.Serializable;

/**
 * A subscription and whether the login user subscribed to it.
 */
public class MobileSubscriptionInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private MobileSubscription subscription;
    private boolean subscribed;

    MobileSubscriptionInfo() {
    }

    public MobileSubscriptionInfo(MobileSubscription subscription, boolean subscribed) {
        this.subscription = subscription;
        this.subscribed = subscribed;
    }

    public MobileSubscription getSubscription() {
        return subscription;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    /**
     * Only the state changes; the subscription stays the one given at construction.
     */
    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }
}
