/*
 * Builds the intent that a notification opens: the main component with "skipCover" set and the
 * notification type passed along.
 */
package com.qualeto.android.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.qualeto.android.commons.R;
import com.qualeto.android.util.Utils;

public class MessageReceiver extends AbsMessageReceiver {
	@Override
	protected Intent handleNotificationMessage(Context context, String notificationType) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("skipCover", true);
		bundle.putString("notificationType", notificationType);
		Intent notifyIntent = Utils.createIntent(context, R.string.uri_main_component, bundle);
		// NEW_TASK is needed because the intent starts from a receiver context, and CLEAR_TOP
		// brings back an existing main activity instead of stacking a new one.
		notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return notifyIntent;
	}
}
