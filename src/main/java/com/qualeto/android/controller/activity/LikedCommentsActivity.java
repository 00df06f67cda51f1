/*
 * Liked-comments list built on BaseLikedCommentsActivity. It supplies a top-bar title, an update
 * adapter tied to the logged-in user's screen name, and a CommentHandler. That handler's callback
 * updates both the adapter and the file named by loadUserUpdatesTask when comments change.
 */
package com.qualeto.android.controller.activity;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.controller.BaseCommentHandler;
import com.qualeto.android.controller.ChangeCommentUpdatesCallback;
import com.qualeto.android.controller.CommentHandler;
import com.qualeto.android.controller.adapter.UpdateEntriesAdapter;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.view.TopBar;

import roboguice.event.EventManager;

public class LikedCommentsActivity extends BaseLikedCommentsActivity {

	@Inject
	private TopBar topBar;
	@Inject
	private ImageLoader imageLoader;
	@Inject
	private EventManager eventManager;

	@Override
	protected UpdateEntriesAdapter createUpdateEntriesAdapter() {
		// Reads the login user's screen name when the adapter is created, so a user must be logged
		// in by then.
		return new UpdateEntriesAdapter(this, imageLoader, userService.getLoginUserInfo().getUser().getScreenName());
	}

	@Override
	protected void initTopBar() {
		topBar.setTitle(R.string.liked_comments);
	}

	@Override
	protected BaseCommentHandler getCommentHandler() {
		// A new handler is built on each call, sharing this activity's adapter and file name.
		return new CommentHandler(this, userService, eventManager, loadLoginUserDetailInfo, new ChangeCommentUpdatesCallback(fileHelper, updateEntriesAdapter, loadUserUpdatesTask.getFilename()));
	}
}
