/*
 * Serializable holder for four unread counters. Each counter is set on its own, the getters
 * combine them into different totals, and clear resets all four to zero.
 */
package com.qualeto.android.model.domain;

import java.io.Serializable;

public class UnreadNotificationCount implements Serializable {
    private static final long serialVersionUID = 4525284475850146223L;
    private int numNotification;
    private int numMsg;
    private int numFriendNotification;
    private int numFollowNotification;

    /**
     * All counters start at zero.
     */
    public UnreadNotificationCount() {
    }

    public int getNumNotification() {
        return numNotification;
    }

    public void setNumNotification(int numNotification) {
        this.numNotification = numNotification;
    }

    public int getNumMsg() {
        return numMsg;
    }

    public void setNumMsg(int numMsg) {
        this.numMsg = numMsg;
    }

    public int getNumFriendNotification() {
        return numFriendNotification;
    }

    public void setNumFriendNotification(int numFriendNotification) {
        this.numFriendNotification = numFriendNotification;
    }

    public int getNumFollowNotification() {
        return numFollowNotification;
    }

    public void setNumFollowNotification(int numFollowNotification) {
        this.numFollowNotification = numFollowNotification;
    }

    /**
     * Sums general notifications and messages only, leaving out friend and follow counts; for
     * example, 2 notifications and 3 messages give 5.
     */
    public int getUnreadNotificationCount() {
        return numNotification + numMsg;
    }

    /**
     * Adds follow notifications to the previous sum but still leaves out friend notifications; for
     * example, 2, 3 and 4 give 9.
     */
    public int getNotificationCount() {
        return numNotification + numMsg + numFollowNotification;
    }

    /**
     * Notifications plus follow notifications, without messages or friend counts; for example, 2
     * and 4 give 6.
     */
    public int getNotificationAggregatesCount() {
        return numNotification + numFollowNotification;
    }

    /**
     * Total of all four counters; for example, 2 + 3 + 1 + 4 = 10.
     */
    public int getAllNotificationCount() {
        return numNotification + numMsg + numFriendNotification + numFollowNotification;
    }

    public void clear() {
        numNotification = 0;
        numMsg = 0;
        numFriendNotification = 0;
        numFollowNotification = 0;
    }
}
