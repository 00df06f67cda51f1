package com.qualeto.android.controller.activity;

import com.google.inject.Inject;
import com.qualeto.android.view.TopBar;

/**
 * The followings or the fans of a user, titled by the relation it lists.
 */
public class UserRelationActivity extends BaseUserRelationActicity {

	@Inject
	private TopBar topBar;

	@Override
	protected void initTopBar() {
		topBar.setTitle(userPageRelationTypeNameMap.get(userPageRelationType));
	}
}
