/*
 * Sets the Weibo connect title in the top bar for a login web view. The rest of its behavior is
 * inherited from the base activity.
 */
package com.qualeto.android.controller.activity;

import android.widget.TextView;

import com.qualeto.android.R;

import roboguice.inject.InjectView;

public class WeiboWebViewLoginActivity extends BaseWeiboWebViewLoginActivity {
	
	@InjectView(R.id.top_bar_title)
	private TextView titleView;

	protected void initTopBar() {
		titleView.setText(R.string.title_weibo_connect);
	}
	
}
