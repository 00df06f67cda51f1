/*
 * Comment-detail screen that titles its top bar with the comment-dialog string and gives the base
 * activity a CommentHandler.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.controller.BaseCommentHandler;
import com.qualeto.android.controller.CommentHandler;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.view.TopBar;

import roboguice.event.EventManager;

public class CommentDetailActivity extends BaseCommentDetailActivity {

	@Inject
	private EventManager eventManager;
	@Inject
	private TopBar topBar;

	@Override
	protected void initTopBar() {
		topBar.setTitle(R.string.comment_dialog);
	}

	/**
	 * The handler is also given the injected EventManager and this activity, on top of the
	 * arguments the base class supplies.
	 */
	@Override
	protected BaseCommentHandler createCommentHandler(Activity activity, UserService userService,
			LoadUserDetailInfoTask loadLoginUserDetailInfo) {
		return new CommentHandler(activity, userService, eventManager, loadLoginUserDetailInfo, this);
	}
}
