/*
 * Screen for composing and sending an invitation through a connected social app. The text is
 * prefilled from the screen name and app extras. On every edit, updateTopbarState refreshes the
 * remaining-length counter, its day or night color and the send button. Send posts the text
 * through InviteTask, which finishes the screen on success and only shows a toast on failure.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

import roboguice.inject.InjectView;

public class InviteActivity extends FlingGestureRoboActivity {
	private static final String EXTRA_WEIBO_SCREEN_NAME = "weiboScreenName";
	private static final String EXTRA_APP_TO_SHARE = "appToShare";
	/**
	 * The limit is compared with Utils.getDisplayLength, not with the raw character count.
	 */
	private static final int INVITE_TEXT_MAX_LENGTH = 140;
	@InjectView(R.id.edit_box)
	private EditText editBox;
	@InjectView(R.id.remaining_text_length)
	private TextView remainingTextLength;
	@InjectView(R.id.send)
	private ImageView send;
	/**
	 * All four colors are resolved once in onCreate, so updateTopbarState only picks one.
	 */
	private int remainingTextValidColor;
	private int remainingTextInvalidColor;
	private int remainingTextValidColorNight;
	private int remainingTextInvalidColorNight;
	private String weiboScreenName;
	private MobileSocialConnectApp appToShare;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite);
		Resources res = getResources();
		remainingTextValidColor = res.getColor(R.color.top_bar_remaining_text_valid);
		remainingTextValidColorNight = res.getColor(R.color.top_bar_remaining_text_valid_night);
		remainingTextInvalidColor = res.getColor(R.color.top_bar_remaining_text_invalid);
		remainingTextInvalidColorNight = res.getColor(R.color.top_bar_remaining_text_invalid_night);
		// The extras come from Utils.getExtras; onSaveInstanceState writes the same two keys so
		// the values survive recreation.
		Bundle extras = Utils.getExtras(savedInstanceState, this);
		weiboScreenName = extras.getString(EXTRA_WEIBO_SCREEN_NAME);
		appToShare = (MobileSocialConnectApp) extras.getSerializable(EXTRA_APP_TO_SHARE);
		// The first format argument depends on whether the target app is SINA.
		editBox.setText(getString(R.string.invite_hint_text, appToShare == MobileSocialConnectApp.SINA ? "示例网" : "examplecom", weiboScreenName));
		editBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateTopbarState();
			}
		});
		// Called once here because setText ran before the watcher was added.
		updateTopbarState();
	}

	protected int getNightTheme() {
		return R.style.InviteActivityNight;
	}

	private void updateTopbarState() {
		Editable editable = editBox.getText();
		// For example, a display length of 150 gives remain -10: the counter turns the invalid
		// color and send is disabled.
		int remain = INVITE_TEXT_MAX_LENGTH - Utils.getDisplayLength(editable.toString());
		remainingTextLength.setText(String.valueOf(remain));
		// An empty box gives remain 140 but still disables send.
		boolean isEnabled = !(remain < 0 || editable.length() == 0);
		if (themeMode.isDayMode()) {
			send.setImageResource(isEnabled ? R.drawable.ic_top_bar_send_enabled : R.drawable.ic_top_bar_send_disabled);
			remainingTextLength.setTextColor(remain < 0 ? remainingTextInvalidColor : remainingTextValidColor);
		} else {
			send.setImageResource(isEnabled ? R.drawable.ic_top_bar_send_enabled_night : R.drawable.ic_top_bar_send_disabled_night);
			remainingTextLength.setTextColor(remain < 0 ? remainingTextInvalidColorNight : remainingTextValidColorNight);
		}
		send.setEnabled(isEnabled);
	}

	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(EXTRA_WEIBO_SCREEN_NAME, weiboScreenName);
		outState.putSerializable(EXTRA_APP_TO_SHARE, appToShare);
		super.onSaveInstanceState(outState);
	}

	public void clickOnSend(View view) {
		new InviteTask(this).execute(editBox.getText().toString());
	}

	public void clickOnBack(View view) {
		finish();
	}

	/**
	 * Entry point that puts both extras that onCreate reads.
	 */
	public static void startFrom(Context context, String weiboScreenName, MobileSocialConnectApp appToShare) {
		Intent intent = new Intent(context, InviteActivity.class);
		intent.putExtra(EXTRA_WEIBO_SCREEN_NAME, weiboScreenName);
		intent.putExtra(EXTRA_APP_TO_SHARE, appToShare);
		context.startActivity(intent);
	}

	private class InviteTask extends ProgressAsyncTask<JsonNode> {
		private String invitation;
		@Inject
		private HttpHelper httpHelper;

		protected InviteTask(Context context) {
			super(context);
		}

		@Override
		public JsonNode call() throws Exception {
			Map<String, Object> params = new HashMap<String, Object>();
			// Sends the invitation text and the target app as request parameters.
			params.put("i", invitation);
			params.put("app", appToShare);
			return httpHelper.post("invite/weibo/publish", params);
		}

		@Override
		protected void onSuccess(JsonNode result) throws Exception {
			contextToast.show(R.string.toast_invite_success, 0);
			// Finishes the activity only after a successful post.
			InviteActivity.this.finish();
		}

		@Override
		protected void processOwnException(Exception e) throws RuntimeException {
			// On failure the screen stays open, so the text can be edited and sent again.
			contextToast.show(R.string.toast_invite_failed, 0);
		}

		/**
		 * The text is stored before execute(), so call() reads it on the background thread.
		 */
		public void execute(String invitation) {
			this.invitation = invitation;
			this.execute();
		}
	}
}
