/*
 * A three-button prompt dialog whose second button opens the weibo binding screen; subclasses
 * supply the remaining button actions.
 */
package com.qualeto.android.view;

import android.content.Context;

import com.qualeto.android.commons.R;
import com.qualeto.android.util.Utils;

public abstract class UserPromptDialogBuilder extends MessageDialog.VerticalButtonLayoutDialog {
	
	public UserPromptDialogBuilder(Context context, int contentRes) {
		// The buttons are, in order, an acknowledge action, the weibo sync setting and cancel.
		super(context, contentRes, R.string.first_action_know, R.string.weibo_sync_setting, R.string.cancel);
	}
	
	@Override
	protected void onClickButton2() {
		Utils.startActivity(context, R.string.uri_weibo_binding_component, null);
	}
	
}
