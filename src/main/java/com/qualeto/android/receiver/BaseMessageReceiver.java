/*
 * Turns pushed messages into status-bar notifications. handleReceive decodes the byte payload
 * extra as JSON text. parseData then builds a notification whose tap target comes from one of two
 * overridable hooks, chosen by the "type" field. Unknown or malformed data is only logged.
 */
package com.qualeto.android.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseArticleActivity;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.receiver.RoboBroadcastReceiver;

public class BaseMessageReceiver extends RoboBroadcastReceiver {

    private static final Logger logger               = new Logger(BaseMessageReceiver.class);

    @Inject
    private NotificationManager notificationManager;

    @Override
    protected void handleReceive(Context context, Intent intent) {
        byte[] payload = intent.getByteArrayExtra("com.qualeto.android.MSGRECVD_MSG");
        if (payload != null) {
            // Bytes are decoded with the platform default charset.
            String dataStr = new String(payload);
            try {
                parseData(context, dataStr);
            } catch (JSONException e) {
                logger.w("Received unknown data string: " + dataStr);
            }
        }
    }

    private void parseData(Context context, String dataStr)
            throws JSONException {
        JSONObject data = new JSONObject(dataStr);
        String message = data.optString("message");
        // The message text serves as both body and ticker, and auto-cancel removes the
        // notification once it is tapped.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(message)
                        .setWhen(System.currentTimeMillis())
                        .setTicker(message)
                        .setAutoCancel(true);
        Intent notifyIntent;
        int notificationId;
        String type = data.optString("type");
        // A missing type reads as an empty string and falls through to the unsupported branch.
        if (type.equals("news")) {
            notifyIntent = handleNewsMessage(context, data.getString("itemId"), message);
            // A null intent from the news hook means the subclass chose not to notify.
            if (notifyIntent == null) {
                return;
            }
            // Each type has one fixed id, so a new message replaces the notification of the same
            // type already shown.
            notificationId = R.id.notify_news;
        } else if (type.equals("notification")) {
            notifyIntent = handleNotificationMessage(context, data.getString("notificationType"));
            notificationId = R.id.notify_notification;
        } else {
            logger.w("Unsupport message data received: " + dataStr);
            return;
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent and
        // replaces its extras with the latest ones.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        context,
                        0,
                        notifyIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        notificationManager.notify(notificationId, mBuilder.getNotification());
    }

    /**
     * Hook for subclasses to choose the screen a notification message of this type opens.
     */
    protected Intent handleNotificationMessage(Context context, String notificationType) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("skipCover", true);
        bundle.putString("notificationType", notificationType);

        Intent notifyIntent = Utils.createIntent(context, R.string.uri_main_component, bundle);
        // CLEAR_TOP brings an existing main screen forward and closes the activities above it;
        // skipCover and the notification type travel in the bundle.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return notifyIntent;
    }

    protected Intent handleNewsMessage(Context context, String itemId, String message) {
        // Default news hook: builds an ArticleInfo from itemId and message and opens it through
        // BaseArticleActivity's default intent.
        return BaseArticleActivity.createDefaultIntent(context, new ArticleInfo(itemId, message));
    }
}
