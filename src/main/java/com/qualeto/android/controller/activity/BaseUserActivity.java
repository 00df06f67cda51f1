/*
 * Builds a user profile page on top of the updates list. Its header view, made by a subclass, is
 * filled by a LoadUserDetailInfoTask, and the result is kept in pageUserDetailInfo. That field
 * drives the follow toggle and the following and fans links. A forced reload runs after a pull
 * refresh, after a follow change, and after a successful return from account settings. Subclasses
 * supply the header and the comment handler, and may override updateNotificationCount. The load
 * callback writes to listViewHeader, so initViews must have created the header before a load
 * completes.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.config.AbsMainApplication;
import com.qualeto.android.controller.BaseCommentHandler;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.domain.UserUpdateType;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.BaseUserListViewHeader;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseUserActivity extends BaseUserUpdatesActivity {

	protected BaseCommentHandler commentHandler;
	
	/**
	 * This stays null until the first load succeeds; the follow and relation actions depend on it.
	 */
	protected UserDetailInfo pageUserDetailInfo;
	
	@Inject
	protected HttpHelper httpHelper;
	@Inject
	protected ImageLoader imageLoader;
	
	private BaseUserListViewHeader listViewHeader;
	private LoadUserDetailInfoTask loadPageUserDetailInfoTask;
	@Inject
	private JacksonMapper jacksonMapper;
	
	@Override
	protected void onAccessibleCreate(Bundle savedInstanceState) {
		loadPageUserDetailInfoTask = new LoadUserDetailInfoTask(httpHelper, fileHelper, jacksonMapper, userService);
		// Other users' pages always force a fresh load; the logged-in user's own page is loaded
		// without forcing.
		loadPageUserDetailInfo(!isLoginUser());
	}
	
	private void loadPageUserDetailInfo(boolean forceUpdate) {
		loadPageUserDetailInfoTask.execute(this, screenName, forceUpdate, new LoadUserDetailInfoTask.LoadCallback() {
			
			@Override
			protected void onSuccess(Context context, UserDetailInfo userDetailInfo) {
				pageUserDetailInfo = userDetailInfo;
				// The boolean tells the header whether it is showing the viewer's own profile.
				if (isLoginUser()) {
					listViewHeader.displayUserInfo(context, imageLoader, userDetailInfo, true);
				} else {
					listViewHeader.displayUserInfo(context, imageLoader, userDetailInfo, false);
				}
			}
		}, false);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from account settings triggers a forced reload; other results
		// are ignored here.
		if (resultCode == RESULT_OK && requestCode == R.id.request_code_account_setting_activity) {
			loadPageUserDetailInfo(true);
		}
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		listViewHeader = createHeaderView();
		// The header becomes the first row of the updates list.
		updateListView.addHeaderView(listViewHeader);
	}
	
	@Override
	protected void refreshPage() {
		// A page refresh reloads the user details as well as the updates handled by the
		// superclass.
		loadPageUserDetailInfo(true);
		super.refreshPage();
	}
	
	public void clickOnButton(View view) {
		// The same button opens account settings on the viewer's own page and toggles follow on
		// anyone else's page.
		if (isLoginUser()) {
			Utils.startActivityForResult(this, R.string.uri_account_setting_component, null, R.id.request_code_account_setting_activity);
		} else {
			new QualetoAsyncTask<Void>(this) {

				@Override
				public Void call() throws Exception {
					Map<String, Object> httpParams = new HashMap<String, Object>();
					// This needs the details to be loaded already. When the user is currently
					// followed, the delete endpoint is called; otherwise the add endpoint.
					httpParams.put("u", pageUserDetailInfo.getUser().getName());
					if (pageUserDetailInfo.getFollowing()) {
						httpHelper.post("user/follow/delete", httpParams);
					} else {
						httpHelper.post("user/follow/add", httpParams);
					}
					return null;
				}

				@Override
				protected void onSuccess(Void t) throws Exception {
					// The local flag is flipped at once so the button changes right away, then a
					// forced reload brings back the server's counts.
					pageUserDetailInfo.setFollowing(!pageUserDetailInfo.getFollowing());
					listViewHeader.updateRelationButton(pageUserDetailInfo.getFollowing());
					loadPageUserDetailInfo(true);
				}
			}.execute();
		}
	}
	
	public void clickOnNumLike(View view) {
		BaseUserLikeItemsActivity.startFrom(this, screenName);
	}
	
	public void clickOnNumFollowings(View view) {
		startUserRelationActivity(BaseUserRelationActicity.UserPageRelationType.FOLLOWINGS);
	}
	
	public void clickOnNumFans(View view) {
		startUserRelationActivity(BaseUserRelationActicity.UserPageRelationType.FANS);
		// On the viewer's own page, opening the fans list clears the unread follow count, and the
		// subclass can then redraw its badge.
		if (isLoginUser()) {
			((AbsMainApplication) getApplication()).getUnreadNotificationCount().setNumFollowNotification(0);
			updateNotificationCount();
		}
	}
	
	public void clickOnLikedComments(View view) {
		BaseLikedCommentsActivity.startFrom(this, screenName);
	}
	
	private void startUserRelationActivity(BaseUserRelationActicity.UserPageRelationType userPageRelationType) {
		// Taps before the details have loaded do nothing, because the user name comes from the
		// loaded info.
		if (pageUserDetailInfo != null) {
			String userName = pageUserDetailInfo.getUser().getName();
			Bundle bundle = new Bundle();
			bundle.putString("userName", userName);
			bundle.putSerializable("type", userPageRelationType);
			Utils.startActivity(this, R.string.uri_user_relation_component, bundle);
		}
	}
	
	/**
	 * On a profile page, tapping a user does nothing.
	 */
	@Override
	public void clickOnUser(View view) {
		
	}

	public void clickGoToWeibo(View view) {
		// The link's address is stored under the keyed tag and its title in the plain tag.
		String url = (String) view.getTag(R.id.user_info_tag);
		String title = (String) view.getTag();
		BaseWebViewActivity.startFrom(this, url, title);
	}
	
	public static void startFrom(Context context, String screenName) {
		// Profile pages open with the UPDATE list type.
		startFrom(context, screenName, UserUpdateType.UPDATE);
	}

	public static Bundle createBundle(String screenName) {
		return createBundle(screenName, UserUpdateType.UPDATE);
	}
	
	public void clickOnComment(View view) {
		// The handler is requested from the subclass once, on the first comment tap, and reused
		// after that.
		if (commentHandler == null) {
			commentHandler = getCommentHandler();
		}
		commentHandler.clickOnComment(view);
	}
	
	protected abstract BaseUserListViewHeader createHeaderView();
	
	protected void updateNotificationCount() {	
	}
	
	protected abstract BaseCommentHandler getCommentHandler();
}
