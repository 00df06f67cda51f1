/*
 * Shows the full notification list under the "all" title. Its load task is given four join-type
 * notification types to skip: app-following, invitee, email-contact and mobile-contact joins.
 */
package com.qualeto.android.controller.activity;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.NotificationMoreListAdapter;
import com.qualeto.android.controller.task.LoadNotificationsTask;
import com.qualeto.android.view.TopBar;
import com.qualeto.model.domain.mobile.MobileNotification;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class NotificationMoreActivity extends BaseNotificationMoreActivity {

    @Inject
    private TopBar topBar;

    @Override
    protected void initTopBar() {
        topBar.setTitle(R.string.all);
    }

    @Override
    protected LoadNotificationsTask createLoadTask(NotificationMoreListAdapter mAdapter) {
        // A new set is built on each call and handed, with this activity and the adapter, to the
        // LoadNotificationsTask it creates.
        Set<MobileNotification.MobileNotificationType> skippedNotificationTypes = new HashSet<MobileNotification.MobileNotificationType>(Arrays.asList(
                MobileNotification.MobileNotificationType.APP_FOLLOWING_JOIN,
                MobileNotification.MobileNotificationType.INVITEE_JOIN,
                MobileNotification.MobileNotificationType.EMAIL_CONTACT_JOIN,
                MobileNotification.MobileNotificationType.MOBILE_CONTACT_JOIN));

        return new LoadNotificationsTask(this, mAdapter, skippedNotificationTypes);
    }
}
