/*
 * Fetches every notification of the login user from notification/all, drops in the background
 * those whose type is in the skipped set, and hands the rest to the adapter on the UI thread. The
 * adapter and the skipped set are given once at construction and read on each run. A failure that
 * is neither a network nor a login error is logged by the base class, then a toast reports it.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.NotificationMoreListAdapter;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.model.domain.mobile.MobileNotification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.type.TypeReference;

/**
 * Loads all the notifications of the login user, newest first, into the adapter, without those of
 * the skipped types.
 */
public class LoadNotificationsTask extends QualetoAsyncTask<List<MobileNotification>> {
    @Inject
    private HttpHelper httpHelper;

    private NotificationMoreListAdapter adapter;
    private Set<MobileNotification.MobileNotificationType> skippedNotificationTypes;

    public LoadNotificationsTask(Context context, NotificationMoreListAdapter adapter,
            Set<MobileNotification.MobileNotificationType> skippedNotificationTypes) {
        super(context);
        this.adapter = adapter;
        this.skippedNotificationTypes = skippedNotificationTypes;
    }

    @Override
    public List<MobileNotification> call() throws Exception {
        List<MobileNotification> notifications = httpHelper.get("notification/all", new HashMap<String, Object>(),
                new TypeReference<ArrayList<MobileNotification>>() {
                }, "notifications");
        // Removing through the iterator filters the list in place while walking it, which a list
        // remove inside a for-each would break with ConcurrentModificationException; an empty
        // skipped set keeps every notification.
        for (Iterator<MobileNotification> iter = notifications.iterator(); iter.hasNext();) {
            if (skippedNotificationTypes.contains(iter.next().getType())) {
                iter.remove();
            }
        }
        return notifications;
    }

    @Override
    protected void onSuccess(List<MobileNotification> notifications) throws Exception {
        adapter.setNotifications(notifications);
    }

    @Override
    protected void processOwnException(Exception e) throws RuntimeException {
        super.processOwnException(e);
        // The toast reuses the aggregate load error text, with the string for all filling its
        // placeholder.
        contextToast.show(context.getString(R.string.load_notification_aggregates_error, context.getString(R.string.all)),
                Toast.LENGTH_SHORT);
    }
}
