/*
 * Wires the screen-name back button to closing the screen and the save button to the inherited
 * update.
 */
package com.qualeto.android.controller.activity;

import android.view.View;

public class ScreenNameSettingActivity extends BaseScreenNameSettingActivity {

	public void clickOnBack(View view) {
		finish();
	}

	public void clickOnSave(View view) {
		updateScreenName();
	}
}
