package com.qualeto.android.receiver;

import android.content.Context;
import android.content.Intent;

/**
 * Turns a push message (PushService's broadcast, the JSON {type, message, itemId,
 * notificationType} in the extra MSGRECVD_MSG) into a notification, as BaseMessageReceiver does:
 * a news message opens its article, a notification message the screen that the subclass's
 * handleNotificationMessage names.
 */
public abstract class AbsMessageReceiver extends BaseMessageReceiver {

    @Override
    protected abstract Intent handleNotificationMessage(Context context, String notificationType);
}
