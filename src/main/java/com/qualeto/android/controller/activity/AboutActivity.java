/*
 * About screen whose only customization of BaseAboutActivity is titling the injected top bar.
 */
package com.qualeto.android.controller.activity;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.view.TopBar;

public class AboutActivity extends BaseAboutActivity {
	@Inject
	private TopBar topBar;
	
	@Override
	protected void initTopBar() {
		this.topBar.setTitle(R.string.about_us);
	}
}
