/*
 * Sets the user-list title according to the list type: users who liked an item for ITEM_ID,
 * otherwise users who liked a comment.
 */
package com.qualeto.android.controller.activity;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.model.domain.UserListIdType;
import com.qualeto.android.view.TopBar;

public class UserListActivity extends BaseUserListActivity {

	@Inject
	private TopBar topBar;

	@Override
	protected void initTopBar() {
		topBar.setTitle(userListIdType == UserListIdType.ITEM_ID ? R.string.users_like_it
				: R.string.users_like_comment);
	}
}
