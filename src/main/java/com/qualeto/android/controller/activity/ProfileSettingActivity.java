/*
 * Wires the profile settings back button to closing the screen and the save button to the
 * inherited save.
 */
package com.qualeto.android.controller.activity;

import android.view.View;

public class ProfileSettingActivity extends BaseProfileSettingActivity {

	public void clickOnBack(View view) {
		finish();
	}

	public void clickOnSave(View view) {
		saveProfile();
	}
}
