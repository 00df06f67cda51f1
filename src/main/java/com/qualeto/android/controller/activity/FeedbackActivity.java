/*
 * Feedback screen built on BaseFeedbackActivity. It adds a bottom bar, a send button whose icon
 * follows the day or night theme, a customer-service entry that opens a message thread for a
 * logged-in user, and one reusable send task.
 */
package com.qualeto.android.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.controller.task.BaseSendFeedbackTask;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Utils;

import roboguice.inject.InjectView;

public class FeedbackActivity extends BaseFeedbackActivity {

	@InjectView(R.id.send)
	private ImageView sendView;
	@Inject
	private UserService userService;
	private BaseSendFeedbackTask sendFeedbackTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The bar is inflated into the container view from the base layout, so the container must
		// exist when this runs.
		LayoutInflater.from(this).inflate(R.layout.feedback_bottom_bar, (ViewGroup) findViewById(R.id.container));
	}

	protected int getNightTheme() {
		return R.style.FeedbackActivityNight;
	}

	/**
	 * Opens the thread with a fixed screen name, and only when Utils.verifyLogin accepts the
	 * current login state.
	 */
	public void clickOnCustomerService(View view) {
		if (Utils.verifyLogin(this, userService.isLoggedIn())) {
			Intent intent = new Intent(this, MessageDetailActivity.class);
			intent.putExtra("screenName", "示例客服");
			startActivity(intent);
		}
	}

	@Override
	protected void updateBtnState(boolean isEnabled) {
		if (themeMode.isDayMode()) {
			sendView.setImageResource(isEnabled ? R.drawable.ic_top_bar_send_enabled : R.drawable.ic_top_bar_send_disabled);
		} else {
			sendView.setImageResource(isEnabled ? R.drawable.ic_top_bar_send_enabled_night : R.drawable.ic_top_bar_send_disabled_night);
		}
		sendView.setEnabled(isEnabled);
	}

	/**
	 * Created on first request and reused afterwards, so every call gets the same task instance.
	 */
	protected BaseSendFeedbackTask getSendFeedbackTask() {
		if (sendFeedbackTask == null) {
			sendFeedbackTask = new BaseSendFeedbackTask(this);
		}
		return sendFeedbackTask;
	}
}
