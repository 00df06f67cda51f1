/*
 * Base handler for taps on comments and their like counters. It builds a popup of actions for a
 * comment, handles the chosen action and runs the like, unlike, delete and navigation tasks.
 * Subclasses decide which popup items exist and how the popup is shown. Every change to a comment
 * is reported to a BaseCommentOperationCallback, which updates the surrounding lists. The handler
 * registers for the activity's destroy event so that the floating "up" animation view is dismissed
 * with the activity.
 */
package com.qualeto.android.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.CommentActivity;
import com.qualeto.android.controller.task.AddPromptTask;
import com.qualeto.android.controller.task.DeleteCommentTask;
import com.qualeto.android.controller.task.LikeCommentTask;
import com.qualeto.android.controller.task.LikeWeiboCommentTask;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.domain.UserListIdType;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.UpView;
import com.qualeto.android.view.UserPromptDialogBuilder;
import com.qualeto.model.domain.mobile.MobileComment;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobilePrompt;
import com.qualeto.model.domain.mobile.MobileSinaComment;

import java.util.List;

import org.apache.commons.lang.BooleanUtils;

import roboguice.activity.event.OnDestroyEvent;
import roboguice.event.EventListener;
import roboguice.event.EventManager;

public abstract class BaseCommentHandler implements EventListener<OnDestroyEvent> {

	protected Activity activity;
	private UserService userService;

	protected EventManager eventManager;

	/**
	 * Supplied by the caller; it provides the login user's details that decide whether the
	 * first-like prompt is shown.
	 */
	private LoadUserDetailInfoTask loadLoginUserDetailInfo;
	private LikeCommentTask likeCommentTask;
	private LikeWeiboCommentTask likeWeiboCommentTask;
	private UpView upView;

	private BaseCommentOperationCallback commentOperationCallback;

	public BaseCommentHandler(Activity activity, UserService userService, EventManager eventManager,
			LoadUserDetailInfoTask loadLoginUserDetailInfo, BaseCommentOperationCallback commentOperationCallback) {
		this.activity = activity;
		this.userService = userService;
		this.eventManager = eventManager;
		this.loadLoginUserDetailInfo = loadLoginUserDetailInfo;
		this.commentOperationCallback = commentOperationCallback;
		// Registering here means onEvent runs when the owning activity is destroyed.
		eventManager.registerObserver(OnDestroyEvent.class, this);
	}

	/**
	 * The tapped view must carry the MobileCommentDetail as its tag.
	 */
	public void clickOnComment(View view) {
		MobileCommentDetail commentDetail = (MobileCommentDetail) view.getTag();
		String commentUserName = commentDetail.getComment().getUser().getScreenName();
		// A null screen name marks an anonymous commenter.
		boolean anonymousUser = commentUserName == null;
		// When logged in, exactly one of loginUserComment and isShowMenu is true. When logged out,
		// both are false.
		boolean loginUserComment = userService.isLoggedIn()
				&& userService.getLoginUserInfo().getUser().getScreenName().equals(commentUserName);
		boolean isShowMenu = userService.isLoggedIn()
				&& !(userService.getLoginUserInfo().getUser().getScreenName().equals(commentUserName));
		List<Integer> itemResIds = createItemResIds(loginUserComment, isShowMenu, commentDetail);
		// Reply target: the anonymous-user label for anonymous comments, the author's name for
		// other users' comments, and null for the login user's own comment.
		String targetName;
		if (anonymousUser) {
			targetName = activity.getResources().getString(R.string.anonymous_user);
		} else if (!loginUserComment) {
			targetName = commentUserName;
		} else {
			targetName = null;
		}
		showPopupDialog(itemResIds, commentDetail, targetName, view);
	}

	/**
	 * The tag decides the path. For a site comment, the user must be logged in and must not be its
	 * author. For a Weibo comment, only a like that isn't already set is acted on.
	 */
	public void clickOnLike(TextView likeTextView) {
		Object likedTag = likeTextView.getTag();
		if (likedTag instanceof MobileCommentDetail) {
			MobileCommentDetail commentDetail = (MobileCommentDetail) likedTag;
			String commentUserName = commentDetail.getComment().getUser().getScreenName();
			if (Utils.verifyLogin(activity, userService.isLoggedIn())
					&& !userService.getLoginUserInfo().getUser().getScreenName().equals(commentUserName)) {
				likeComment(likeTextView, commentDetail);
			}
		} else if (likedTag instanceof MobileSinaComment) {
			MobileSinaComment weiboComment = (MobileSinaComment) likedTag;
			if (!weiboComment.isLikedByLoginUser()) {
				showUpView(likeTextView);
				// The flag is always false here, so it becomes true and BooleanUtils.toInteger
				// adds 1; a count of 3 becomes 4.
				weiboComment.setLikedByLoginUser(!weiboComment.isLikedByLoginUser());
				weiboComment.setLikedCount(weiboComment.getLikedCount()
						+ BooleanUtils.toInteger(weiboComment.isLikedByLoginUser(), 1, -1));
				((CommentOperationCallback) commentOperationCallback).onWeiboCommentLiked(weiboComment);

				if (likeWeiboCommentTask == null) {
					likeWeiboCommentTask = new LikeWeiboCommentTask(activity);
				}
				likeWeiboCommentTask.execute(weiboComment.getId());
			}
		}
	}

	/**
	 * Dispatches the popup choice by its string resource id. The like counter is looked up in the
	 * anchor view and, when the anchor is the comment text, in its parent; it can still be null.
	 */
	protected void selectPopupItem(int selectedItemResId, MobileCommentDetail commentDetail, String targetName,
			View anchorView) {
		TextView likeCountTextView = (TextView) anchorView.findViewById(R.id.comment_liked_count);
		if (likeCountTextView == null && anchorView.getId() == R.id.comment_content) {
			likeCountTextView = (TextView) ((View) anchorView.getParent()).findViewById(R.id.comment_liked_count);
		}

		final MobileComment comment = commentDetail.getComment();
		if (selectedItemResId == R.string.grid_popup_item_name_delete) {
			new DeleteCommentTask(activity) {
				@Override
				protected void onSuccess(Void object) throws Exception {
					super.onSuccess(object);
					commentOperationCallback.onCommentDeleted(comment.getId());
				}
			}.execute(comment.getId());
		} else if (selectedItemResId == R.string.grid_popup_item_name_reply) {
			CommentActivity.startFrom(activity, comment.getItem().getId(), comment.getId(), targetName);
		} else if (selectedItemResId == R.string.grid_popup_item_name_like_comment) {
			// Liking goes through likeComment, so the first-like prompt can appear.
			likeComment(likeCountTextView, commentDetail);

		} else if (selectedItemResId == R.string.grid_popup_item_name_dislike_comment) {
			// Unliking skips the prompt and goes straight to the task.
			executeLikeCommentTask(likeCountTextView, commentDetail);

		} else if (selectedItemResId == R.string.grid_popup_item_name_like_comment_users) {
			Bundle extras = new Bundle();
			extras.putString("id", comment.getId());
			extras.putSerializable("userListIdType", UserListIdType.COMMENT_ID);
			Utils.startActivity(activity, R.string.uri_user_list_component, extras);
		} else if (selectedItemResId == R.string.grid_popup_item_name_view_dialog) {
			Bundle extras = new Bundle();
			extras.putString("commentId", comment.getId());
			// The request code is narrowed to short, so only its low 16 bits are passed.
			Utils.startActivityForResult(activity, R.string.uri_comment_detail_component, extras,
					(short) R.id.request_code_comment_detail_activity);
		}
	}

	/**
	 * Loads the login user's details before liking. If the FIRST_COMMENT_LIKE prompt is not yet
	 * recorded, a hint dialog is shown first. Only its first button likes the comment and records
	 * the prompt, so later likes go straight through.
	 */
	private void likeComment(final TextView likedCountTextView, final MobileCommentDetail commentDetail) {
		this.loadLoginUserDetailInfo.execute(activity, false, new LoadUserDetailInfoTask.LoadCallback() {
			@Override
			protected void onSuccess(Context context, UserDetailInfo object) {
				if (!object.getPrompts().contains(MobilePrompt.FIRST_COMMENT_LIKE)) {
					new UserPromptDialogBuilder(context, R.string.first_action_hint_like_comment) {

						@Override
						public void onClickButton1() {
							executeLikeCommentTask(likedCountTextView, commentDetail);
							new AddPromptTask(this.context).execute(MobilePrompt.FIRST_COMMENT_LIKE);
						}
					}.show();
				} else {
					executeLikeCommentTask(likedCountTextView, commentDetail);
				}

			}
		});
	}

	/**
	 * Places the up animation just above the like counter, shifted left by a padding that depends
	 * on the counter's text length.
	 */
	private void showUpView(TextView likeCountTextView) {
		if (upView == null) {
			upView = new UpView(activity, likeCountTextView.getTextSize());
		}
		int[] location = new int[2];
		likeCountTextView.getLocationOnScreen(location);
		
		int numberLength = likeCountTextView.getText().length();
		
		// Text longer than one character gets no padding, one character gets dip_9 and empty text
		// gets dip_16; for "12" the view opens at the counter's own x.
		int horizontalPadding = numberLength > 1 ? 0 : likeCountTextView.getResources().getDimensionPixelSize(
				numberLength == 1 ? R.dimen.dip_9 : R.dimen.dip_16);
		// use its established offset to help it align with the likeCountTextView perfectly
		upView.show(location[0] - horizontalPadding,
				location[1] - likeCountTextView.getResources().getDimensionPixelSize(R.dimen.up_view_height));
	}

	/**
	 * Dismisses a still-showing up view when the activity is destroyed.
	 */
	public void onEvent(OnDestroyEvent event) {
		if (upView != null && upView.isShowing()) {
			upView.dismiss();
		}
	}

	private void executeLikeCommentTask(TextView likeCountTextView, MobileCommentDetail commentDetail) {
		// The animation plays only when liking, not when unliking, and only if a counter view was
		// found.
		if (!commentDetail.isLikedByLogin() && likeCountTextView != null) {
			showUpView(likeCountTextView);
		}
		
		// Read before the callback, which may flip the flag on this same detail
		// (ChangeCommentUpdatesCallback sets it to the opposite), so the task gets the state from
		// before the toggle.
		boolean likedByLogin = commentDetail.isLikedByLogin();
		commentOperationCallback.onCommentLiked(commentDetail);

		// A task runs once: it lets go of its context when it ends.
		likeCommentTask = new LikeCommentTask(activity);
		likeCommentTask.execute(commentDetail.getComment().getId(), likedByLogin);
	}

	/**
	 * Subclasses choose the popup items from whether the comment is the login user's own and
	 * whether the menu applies.
	 */
	protected abstract List<Integer> createItemResIds(boolean loginUserComment, boolean isShowMenu,
			MobileCommentDetail commentDetail);

	protected abstract void showPopupDialog(List<Integer> itemResIds, MobileCommentDetail commentDetail,
			String targetName, View anchorView);

	public static interface BaseCommentOperationCallback {
		void onCommentDeleted(String commentId);

		void onCommentLiked(MobileCommentDetail commentDetail);
	}

	public static interface CommentOperationCallback extends BaseCommentOperationCallback {
		void onWeiboCommentLiked(MobileSinaComment weiboComment);
	}
}
