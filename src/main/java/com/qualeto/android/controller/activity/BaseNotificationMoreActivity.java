/*
 * Shows a list of notifications: onCreate sets the layout, lets the subclass build its top bar,
 * binds a NotificationMoreListAdapter to the list view, turns off over-scroll and runs the load
 * task the subclass creates for that adapter, once per creation. Tapping a tagged user opens that
 * user's screen.
 */
package com.qualeto.android.controller.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.NotificationMoreListAdapter;
import com.qualeto.android.controller.task.LoadNotificationsTask;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;

public abstract class BaseNotificationMoreActivity extends FlingGestureRoboActivity {
    @Inject
    private ImageLoader imageLoader;

    private NotificationMoreListAdapter notificationAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        // Runs after setContentView, so the subclass can look up views in the layout.
        initTopBar();

        notificationAdapter = new NotificationMoreListAdapter(this, imageLoader);
        ListView notificationList = (ListView) findViewById(R.id.list_view);
        notificationList.setAdapter(notificationAdapter);
        Utils.disableOverScroll(notificationList);
        createLoadTask(notificationAdapter).execute();
    }

    @Override
    protected int getNightTheme() {
        return R.style.NotificationMoreActivityNight;
    }

    public void clickOnUser(View v) {
        String screenName = (String) v.getTag();
        // Rows whose view carries no screen-name tag are ignored instead of opening a user screen.
        if (screenName != null) {
            BaseUserActivity.startFrom(this, screenName);
        }
    }

    protected abstract void initTopBar();

    protected abstract LoadNotificationsTask createLoadTask(NotificationMoreListAdapter notificationAdapter);
}
