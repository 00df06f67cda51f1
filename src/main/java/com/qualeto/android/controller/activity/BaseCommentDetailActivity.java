/*
 * Shows the thread of comments around one comment id for a logged-in user. onAccessibleCreate
 * reads the id, finds the list view, lets the subclass build the top bar and starts
 * LoadDialogTask. That task's onSuccess creates the adapter, so adapter stays null until loading
 * succeeds. Comment and like taps go to a BaseCommentHandler that the subclass creates on first
 * use, and that handler calls back onCommentLiked and onCommentDeleted. Any change to the list
 * sets RESULT_OK for the caller.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.BaseCommentHandler;
import com.qualeto.android.controller.adapter.CommentDetailAdapter;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileComment;
import com.qualeto.model.domain.mobile.MobileCommentDetail;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.lang.BooleanUtils;
import org.codehaus.jackson.type.TypeReference;

public abstract class BaseCommentDetailActivity extends LoginAccessActivity
		implements BaseCommentHandler.BaseCommentOperationCallback {

	private ListView messageDetailList;

	/**
	 * Id of the comment whose thread is loaded; it is kept in the saved state under the same key
	 * it is read from.
	 */
	private String commentId;

	protected CommentDetailAdapter adapter;

	@Inject
	protected UserService userService;

	@Inject
	private ImageLoader imageLoader;

	@Inject
	protected LoadUserDetailInfoTask loadUserDetailInfoTask;

	/**
	 * Created on the first comment or like tap by getCommentHandler, not in onAccessibleCreate.
	 */
	private BaseCommentHandler commentHandler;

	@Override
	protected void onAccessibleCreate(Bundle savedInstanceState) {
		Bundle extras = Utils.getExtras(savedInstanceState, this);
		commentId = extras
				.getString("commentId");

		setContentView(R.layout.activity_list);
		messageDetailList = (ListView) findViewById(R.id.list_view);

		initTopBar();

		new LoadDialogTask(this).execute();
	}
	
	@Override
	protected int getNightTheme() {
	    return R.style.CommentDetailActivityNight;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("commentId", commentId);
		super.onSaveInstanceState(outState);
	}

	/**
	 * A RESULT_OK of the comment screen appends a new comment built from the returned extras: the
	 * login user as author, the current time, and zero likes. Results that arrive before the
	 * dialog list loads are dropped because adapter is still null.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is compared with the resource id narrowed to a short: its low 16 bits,
		// sign-extended back to int.
		if (requestCode == (short) R.id.request_code_comment_activity && resultCode == Activity.RESULT_OK && adapter != null) {
			adapter.add(new MobileCommentDetail(new MobileComment(data
					.getStringExtra("commentId"),
					userService.getLoginUserInfo().getUser(), null, data
							.getStringExtra("comment"),
					Utils.now(), null), 0, false));
			// Scrolls to the comment just appended at the end of the list.
			messageDetailList.setSelection(adapter.getCount() - 1);
			setResult(Activity.RESULT_OK);
		}
	}

	private BaseCommentHandler getCommentHandler() {
		if (commentHandler == null) {
			commentHandler = createCommentHandler(this, userService,
					loadUserDetailInfoTask);
		}
		return commentHandler;
	}

	public void clickOnComment(View v) {
		getCommentHandler().clickOnComment(v);
	}

	@Override
	public void onCommentLiked(MobileCommentDetail commentDetail) {
		// Toggles the liked flag, then moves the count the same way. Example: unliked with 3 likes
		// becomes liked with 4; a second tap returns it to unliked with 3.
		commentDetail.setLikedByLogin(!commentDetail.isLikedByLogin());
		commentDetail.setLikeCount(commentDetail.getLikeCount()
				+ BooleanUtils.toInteger(commentDetail.isLikedByLogin(), 1, -1));
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onCommentDeleted(String commentId) {
		// Removes only the first comment with the given id and stops. If no id matches, the list
		// and the result are left unchanged.
		for (int i = 0; i < adapter.getCount(); i++) {
			MobileCommentDetail commentDetail = adapter.getItem(i);
			if (commentId.equals(commentDetail.getComment().getId())) {
				adapter.remove(i);
				setResult(Activity.RESULT_OK);
				break;
			}
		}
	}

	public void clickOnUser(View v) {
		String screenName = (String) v.getTag();
		// A view without a screen-name tag is ignored, so no user screen opens.
		if (screenName != null) {
			BaseUserActivity.startFrom(this, screenName);
		}
	}

	public void clickOnLike(View v) {
		getCommentHandler().clickOnLike((TextView) v);
	}

	protected abstract void initTopBar();

	/**
	 * Subclasses supply the handler that performs comment and like actions and reports back
	 * through the callback interface.
	 */
	protected abstract BaseCommentHandler createCommentHandler(
			Activity activity, UserService userService,
			LoadUserDetailInfoTask loadUserDetailInfoTask);

	public class LoadDialogTask extends
			ProgressAsyncTask<ArrayList<MobileCommentDetail>> {

		@Inject
		private HttpHelper httpHelper;

		public LoadDialogTask(Context context) {
			super(context);
		}

		@Override
		public ArrayList<MobileCommentDetail> call() throws Exception {
			// Requests the thread with the comment id in the path and no query parameters.
			return httpHelper.get("comment/dialog/" + commentId,
					Collections.<String, Object> emptyMap(),
					new TypeReference<ArrayList<MobileCommentDetail>>() {
					}, "commentDetails");
		}

		@Override
		protected void onSuccess(ArrayList<MobileCommentDetail> commentDetails)
				throws Exception {
			// The adapter is created only here, with the login user's screen name, so results and
			// callbacks can act on the list only after this runs.
			adapter = new CommentDetailAdapter(context, commentDetails,
					imageLoader,
					userService.getLoginUserInfo().getUser().getScreenName());
			messageDetailList.setAdapter(adapter);
		}

		@Override
		protected void processOwnException(Exception e)
				throws RuntimeException {
			// On failure only a toast is shown. The adapter stays null, so later comment results
			// are dropped.
			contextToast.show(R.string.toast_load_comment_dialog_list_fail,
					Toast.LENGTH_SHORT);
		}
	}
}
