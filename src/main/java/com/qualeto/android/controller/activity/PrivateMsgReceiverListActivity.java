/*
 * Shows the base receiver-list screen with its top bar titled by the send_to string resource.
 */
package com.qualeto.android.controller.activity;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.view.TopBar;

public class PrivateMsgReceiverListActivity extends
		BasePrivateMsgReceiverListActivity {

	@Inject
	private TopBar topBar;

	@Override
	protected void initTopBar() {
		topBar.setTitle(R.string.send_to);
	}

}
