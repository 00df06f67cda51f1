/*
 * Friend picker that titles the shared user-selection list and returns the tapped user's screen
 * name to its caller.
 */
package com.qualeto.android.controller.activity;

import android.content.Intent;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.view.TopBar;

public class AtUserListActivity extends AbstractUserSelectionListActivity {
		@Inject
		private TopBar topBar;
		@Override
		protected void initTopBar() {
				topBar.setTitle(R.string.select_friend);
		}	
		
		@Override
		protected void onUserItemClick(String screenName) {
				Intent data = new Intent();
				// The caller reads the choice from the screenName extra.
				data.putExtra("screenName", screenName);
				setResult(RESULT_OK, data);
				finish();
		}


		@Override
		protected int getNightTheme() {
				return R.style.AtUserListActivityNight;
		}
}
