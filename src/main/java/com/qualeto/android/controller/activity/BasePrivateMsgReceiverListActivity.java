package com.qualeto.android.controller.activity;

import android.content.Intent;
import android.os.Bundle;

import com.qualeto.android.commons.R;
import com.qualeto.android.util.Utils;

/**
 * Picks the receiver of a new private message among the followings and opens the conversation with
 * the one picked. The conversation's result (OK once it changed) goes back to the inbox, and this
 * list closes with it.
 */
public abstract class BasePrivateMsgReceiverListActivity extends AbstractUserSelectionListActivity {

	@Override
	protected void onUserItemClick(String screenName) {
		Bundle bundle = new Bundle();
		bundle.putString("screenName", screenName);
		Utils.startActivityForResult(this, R.string.uri_message_detail_component, bundle,
				R.id.request_code_message_detail_activity);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == R.id.request_code_message_detail_activity) {
			setResult(resultCode);
			finish();
		}
	}

	@Override
	protected int getNightTheme() {
		return R.style.PrivateMsgReceiverListActivityNight;
	}
}
