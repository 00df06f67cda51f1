/*
 * Liked-items screen that gives the base class an updates adapter tagged with the logged-in user's
 * screen name and sets the top-bar title.
 */
package com.qualeto.android.controller.activity;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.controller.adapter.UpdateEntriesAdapter;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.view.TopBar;

public class UserLikeItemsActivity extends BaseUserLikeItemsActivity {

	@Inject
	private ImageLoader imageLoader;
	@Inject
	private TopBar topBar;

	@Override
	protected UpdateEntriesAdapter createUpdateEntriesAdapter() {
		return new UpdateEntriesAdapter(this, imageLoader, userService
				.getLoginUserInfo().getUser().getScreenName());
	}

	@Override
	protected void initTopBar() {
		topBar.setTitle(R.string.liked_item);
	}
}
