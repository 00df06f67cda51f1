/*
 * Gives the account-binding screen its top-bar title; everything else is inherited from
 * BaseWeiboBindingActivity.
 */
package com.qualeto.android.controller.activity;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.view.TopBar;

public class WeiboBindingActivity extends BaseWeiboBindingActivity {

	@Inject
	private TopBar topBar;

	@Override
	protected void initTopBar() {
		topBar.setTitle(R.string.account_binding);
	}
}
