/*
 * Lists the comments a user has liked, reusing BaseUserUpdatesActivity with the COMMENT_LIKED_BY
 * update type and the user-updates layout. Comment and like taps go to a handler that the subclass
 * supplies, fetched on first use and kept.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.BaseCommentHandler;
import com.qualeto.android.model.domain.UserUpdateType;

public abstract class BaseLikedCommentsActivity extends BaseUserUpdatesActivity {
	private BaseCommentHandler commentHandler;

	@Override
	protected void onAccessibleCreate(Bundle savedInstanceState) {
		onLaunch(savedInstanceState, R.layout.activity_user_updates);
	}

	public void clickOnUser(View v) {
		// The tapped view's tag holds the screen name of the user to open.
		BaseUserActivity.startFrom(this, (String) v.getTag());
	}

	public static void startFrom(Context context, String screenName) {
		// Opens this list for the given screen name through the shared user-updates start method.
		startFrom(context, screenName, UserUpdateType.COMMENT_LIKED_BY);
	}

	public void clickOnComment(View v) {
		if (commentHandler == null) {
			commentHandler = getCommentHandler();
		}
		commentHandler.clickOnComment(v);
	}

	/**
	 * A like is handled only when isLoginUser() returns false; otherwise the tap does nothing.
	 */
	public void clickOnLike(View v) {
		// 可以进行评论点赞操作
		if (!isLoginUser()) {
			if (commentHandler == null) {
				commentHandler = getCommentHandler();
			}
			commentHandler.clickOnLike((TextView) v);
		}
	}

	@Override
	protected int getNightTheme() {
	    return R.style.LikedCommentsActivityNight;
	}

	/**
	 * Called at most once while the activity lives; the result is cached in commentHandler.
	 */
	protected abstract BaseCommentHandler getCommentHandler();
}
