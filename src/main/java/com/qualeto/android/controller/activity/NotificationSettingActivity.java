/*
 * Notification settings screen that sets its title and, once the base onCreate has set up its
 * views, makes the inherited friend-join push view visible.
 */
package com.qualeto.android.controller.activity;

import android.os.Bundle;
import android.view.View;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.view.TopBar;

public class NotificationSettingActivity extends BaseNotificationSettingActivity {

    @Inject
    private TopBar topBar;

    @Override
    protected void initTopBar() {
        topBar.setTitle(R.string.notification_setting_text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pushNotificationFriendJoin.setVisibility(View.VISIBLE);
    }
}
