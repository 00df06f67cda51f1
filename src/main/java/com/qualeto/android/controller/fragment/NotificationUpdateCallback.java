package com.qualeto.android.controller.fragment;

/**
 * A part of the main screen that shows the unread counters (MainApplication's
 * UnreadNotificationCount), told when they change.
 */
public interface NotificationUpdateCallback {
    void updateNotificationCount();
}
