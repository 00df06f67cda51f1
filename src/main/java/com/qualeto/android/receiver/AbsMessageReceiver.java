package com.qualeto.android.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseArticleActivity;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.receiver.RoboBroadcastReceiver;

/**
 * Turns a push message (PushService's broadcast, the JSON {type, message, itemId,
 * notificationType} in the extra MSGRECVD_MSG) into a notification: a news message opens its
 * article, a notification message the screen that handleNotificationMessage names.
 */
public abstract class AbsMessageReceiver extends RoboBroadcastReceiver {

    private static final Logger logger = new Logger(AbsMessageReceiver.class);

    @Inject
    private NotificationManager notificationManager;

    @Override
    protected void handleReceive(Context context, Intent intent) {
        byte[] payload = intent.getByteArrayExtra("com.qualeto.android.MSGRECVD_MSG");
        if (payload != null) {
            String dataStr = new String(payload);
            try {
                parseData(context, dataStr);
            } catch (JSONException e) {
                logger.w("Received unknown data string: " + dataStr);
            }
        }
    }

    private void parseData(Context context, String dataStr) throws JSONException {
        JSONObject data = new JSONObject(dataStr);
        String message = data.optString("message");
        Intent notifyIntent;
        int notificationId;
        String type = data.optString("type");
        if (type.equals("news")) {
            notifyIntent = BaseArticleActivity.createDefaultIntent(context,
                    new ArticleInfo(data.getString("itemId"), message));
            notificationId = R.id.notify_news;
        } else if (type.equals("notification")) {
            notifyIntent = handleNotificationMessage(context, data.getString("notificationType"));
            notificationId = R.id.notify_notification;
        } else {
            logger.w("Unsupport message data received: " + dataStr);
            return;
        }
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(message)
                        .setWhen(System.currentTimeMillis())
                        .setTicker(message)
                        .setAutoCancel(true)
                        .setContentIntent(PendingIntent.getActivity(context, 0, notifyIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT));
        notificationManager.notify(notificationId, builder.getNotification());
    }

    /**
     * The screen that a notification message of this type opens.
     */
    protected abstract Intent handleNotificationMessage(Context context, String notificationType);
}
