/*
 * Sets the injected top bar's title to the app's display name, then runs the base view setup.
 */
package com.qualeto.android.controller.activity;

import com.google.inject.Inject;
import com.qualeto.android.view.TopBar;

public class WeiboSettingActivity extends BaseWeiboSettingActivity {

	@Inject
	private TopBar topBar;

	protected void initViews() {
		topBar.setTitle(app.getDisplayName());

		super.initViews();
	}
}
