package com.qualeto.android.receiver;

import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;
import com.qualeto.android.controller.task.GetPushConfTask;
import com.qualeto.android.model.helper.NetworkHelper;

import roboguice.receiver.RoboBroadcastReceiver;

/**
 * The main screen registers it for connectivity changes once the device is authenticated, next to
 * its first GetPushConfTask. When the network is back, the push configuration is asked for again,
 * which connects PushService anew (its connection went down with the network). The state that
 * registering hands over at once is no change.
 */
public class NetworkStateChangeReceiver extends RoboBroadcastReceiver {
    @Inject
    private NetworkHelper networkHelper;

    @Override
    protected void handleReceive(Context context, Intent intent) {
        if (!isInitialStickyBroadcast() && networkHelper.isConnected()) {
            // The push service is the application's, not the screen's.
            new GetPushConfTask(context.getApplicationContext()).execute();
        }
    }
}
