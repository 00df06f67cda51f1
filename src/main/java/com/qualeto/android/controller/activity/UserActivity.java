/*
 * User profile screen built on BaseUserActivity, with a top-bar right button whose role depends on
 * whose page is shown. On the logged-in user's own page it opens an in-page article search. Each
 * edit in the search box runs SearchArticleTask against "user/search", and the results fill
 * SearchArticleAdapter. On another user's page the same button drops down a popup menu with
 * private message, group membership and main-screen entries. The search task and its adapter are
 * created on the first right-button click, so that click must come before any search can run.
 * Dragging either list clears the search box's focus, which hides the keyboard through the focus
 * listener.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.controller.ChangeCommentUpdatesCallback;
import com.qualeto.android.controller.CommentHandler;
import com.qualeto.android.controller.adapter.SearchArticleAdapter;
import com.qualeto.android.controller.adapter.UpdateEntriesAdapter;
import com.qualeto.android.controller.adapter.UserGroupListDialogAdapter;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.UserGroupListDialog;
import com.qualeto.android.view.UserListViewHeader;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileItemEntry;
import com.qualeto.model.domain.mobile.MobileReaderItemEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

import roboguice.event.EventManager;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;
import roboguice.util.SafeAsyncTask;

public class UserActivity extends BaseUserActivity implements View.OnTouchListener {

	/**
	 * Popup for another user's page; updateMoreDialog creates it on first use and reuses it
	 * afterwards, and dismissMoreDialog expects it to exist.
	 */
	private PopupWindow menuMore;

	@InjectResource(R.string.search_article)
	private String searchArticle;

	@Inject
	private EventManager eventManager;

	@InjectView(R.id.search_box_layout)
	private LinearLayout searchBoxLayout;
	@InjectView(R.id.search_box)
	private EditText searchBox;
	@InjectView(R.id.clear_text)
	private ImageView clearText;

	@InjectView(R.id.right_button)
	private ImageView rightButton;

	@InjectView(R.id.search_layout)
	private RelativeLayout searchLayout;
	@InjectView(R.id.top_bar_title)
	private TextView titleView;
	@InjectView(R.id.search_list)
	private ListView searchList;
	@InjectView(R.id.search_empty)
	private TextView searchEmptyView;
	@InjectView(R.id.searching_layout)
	private LinearLayout searchingLayout;

	/**
	 * Created once in clickOnRightBtn and reused for every query through its own execute(String).
	 */
	private SearchArticleTask searchArticleTask;
	private SearchArticleAdapter searchAdapter;

	@Inject
	private NetworkHelper networkHelper;

	private UserGroupListDialog userGroupsDialog;

	@Inject
	private ActivityService activityService;

	@Override
	protected void onAccessibleCreate(Bundle savedInstanceState) {
		onLaunch(savedInstanceState, R.layout.activity_user);
		super.onAccessibleCreate(savedInstanceState);
		// The hint is the search prompt preceded by an icon chosen for the current day or night
		// theme.
		searchBox.setHint(Utils.createIconPrefixSpan(
				searchArticle,
				getResources()
						.getDrawable(
								themeMode.isDayMode() ? R.drawable.ic_top_bar_search_hint
										: R.drawable.ic_top_bar_search_hint_night)));
		// Losing focus hides the soft keyboard. onTouch clears focus on a drag, so scrolling a
		// list closes the keyboard by way of this listener.
		searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
				}
			}
		});

		searchBox.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The clear button shows only while the box holds text.
				clearText.setVisibility(s.length() == 0 ? View.GONE
						: View.VISIBLE);
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				String query = s.toString();
				// Every non-empty edit starts a new search, and empty text hides the results panel
				// instead of searching. No search runs until clickOnRightBtn has created
				// searchArticleTask.
				if (query.length() != 0 && searchArticleTask != null) {
					searchLayout.setVisibility(View.VISIBLE);
					searchArticleTask.execute(query);
				} else {
					searchLayout.setVisibility(View.GONE);
				}
			}
		});

		// Routes drags on the updates list to onTouch so that scrolling drops focus from the
		// search box.
		updateListView.setOnTouchListener(this);
	}

	@Override
	protected int getNightTheme() {
		return R.style.UserActivityNight;
	}

	@Override
	protected UserListViewHeader createHeaderView() {
		return new UserListViewHeader(this);
	}

	@Override
	protected void initTopBar() {
		// Own page gets the search icon and the own-page title; any other page gets the "more"
		// icon. Each icon has a night variant.
		titleView.setText(isLoginUser() ? R.string.login_user_page
				: R.string.user_page);

		if (themeMode.isDayMode()) {
			rightButton
					.setImageResource(isLoginUser() ? R.drawable.ic_top_bar_search
							: R.drawable.ic_user_more);
		} else {
			rightButton
					.setImageResource(isLoginUser() ? R.drawable.ic_top_bar_search_night
							: R.drawable.ic_user_more_night);
		}
	}

	/**
	 * Inflates and configures the popup only on the first call and reuses its content view later.
	 * The divider and the group row are visible only when getFollowing() is true, so the group
	 * option appears only for a followed user.
	 */
	private void updateMoreDialog(UserDetailInfo userDetailInfo) {
		View view;
		if (menuMore == null) {
			view = getLayoutInflater().inflate(R.layout.user_more_dialog, null);
			menuMore = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			menuMore.setFocusable(true);
			menuMore.setOutsideTouchable(true);
			// Together with outside-touchable, a background drawable lets taps outside the popup
			// dismiss it.
			menuMore.setBackgroundDrawable(new BitmapDrawable());
		} else {
			view = menuMore.getContentView();
		}

		int visibility = userDetailInfo.getFollowing() ? View.VISIBLE
				: View.GONE;
		view.findViewById(R.id.horizontal_line).setVisibility(visibility);
		view.findViewById(R.id.group).setVisibility(visibility);
	}

	private void dismissMoreDialog() {
		// Dismissal waits POPUP_WINDOW_DELAY_DISMISS_IN_MS rather than closing the popup at once.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				menuMore.dismiss();
			}
		}, Constants.POPUP_WINDOW_DELAY_DISMISS_IN_MS);
	}

	public void clickOnPrivateMsg(View view) {
		Intent i = new Intent(this, MessageDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("screenName", screenName);
		i.putExtras(bundle);
		startActivity(i);
		dismissMoreDialog();
	}

	public void clickOnGroup(View view) {
		dismissMoreDialog();
		// Fetches the logged-in user's detail info first. The dialog then lists that user's groups
		// and marks the ones this page's user already belongs to.
		loadLoginUserDetailInfo.execute(this, false,
				new LoadUserDetailInfoTask.LoadCallback() {

					@Override
					protected void onSuccess(Context context,
							UserDetailInfo userDetailInfo) {
						userGroupsDialog = new UserGroupListDialog(
								UserActivity.this, userDetailInfo.getGroups(),
								pageUserDetailInfo.getGroups()) {

							@Override
							public void changeUserGroups(View view,
									int position,
									UserGroupListDialogAdapter adapter) {
								// Flips the checkbox and updates the adapter's in-group set
								// locally. It then sends an add or a remove request that matches
								// the new checked state.
								UserGroupListDialogAdapter.UserGroupsItem item = (UserGroupListDialogAdapter.UserGroupsItem) view
										.getTag();

								item.getGroupCheck().toggle();
								if (item.getGroupCheck().isChecked()) {
									adapter.addAlreadyInGroups(adapter
											.getItem(position));
								} else {
									adapter.removeAlreadyInGroups(adapter
											.getItem(position));
								}

								new ChangeUserGroupTask(UserActivity.this)
										.execute(item.getGroupCheck()
												.isChecked(),
												adapter.getItem(position)
														.getName());
							}
						};
						userGroupsDialog.show();
					}
				}, false);
	}

	public void clickOnMain(View view) {
		dismissMoreDialog();
		MainActivity.startFrom(this);
	}

	@Override
	public void viewFullArticle(View view) {
		// While the search panel is shown, the view's tag is an index into the search adapter's
		// item entries. Otherwise the base class opens the article.
		if (searchLayout.isShown()) {
			ArticleInfo articleInfo = new ArticleInfo((MobileItemEntry) searchAdapter
					.getReaderModule().getItemEntries()
					.get((Integer) view.getTag()));
			Intent intent = ArticleActivity.createDefaultIntent(
					activityService.getRootActivity(), articleInfo);
			startActivity(intent);
		} else {
			super.viewFullArticle(view);
		}
	}

	@Override
	public void onBackPressed() {
		// Back goes through clickOnBack, so it leaves search mode before it closes the screen.
		clickOnBack(null);
	}

	public void clickOnBack(View view) {
		// Search mode is active while the search box is shown. Leaving it hides the keyboard, the
		// box and the results, and restores the title and the right button.
		if (searchBoxLayout.isShown()) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

			rightButton.setVisibility(View.VISIBLE);
			titleView.setVisibility(View.VISIBLE);
			searchBoxLayout.setVisibility(View.GONE);
			searchLayout.setVisibility(View.GONE);
		} else {
			finish();
		}
	}

	public void clickOnRightBtn(View view) {
		// On the first click, builds the search task and the adapter, using a thumbnail policy
		// taken from preferences and network state. It also attaches the adapter and the drag
		// listener to the search list.
		if (searchArticleTask == null) {
			searchArticleTask = new SearchArticleTask();
			searchAdapter = new SearchArticleAdapter(this, imageLoader);
			searchAdapter.setImageDisplayPolicy(Utils.getLoadThumbnailPolicy(
					prefHelper, networkHelper));
			searchList.setAdapter(searchAdapter);
			searchList.setOnTouchListener(this);
		}

		if (isLoginUser()) {
			rightButton.setVisibility(View.GONE);
			titleView.setVisibility(View.GONE);
			searchBoxLayout.setVisibility(View.VISIBLE);

			// Clearing the text fires afterTextChanged with an empty query, which hides any
			// earlier results panel.
			searchBox.setText("");
			searchBox.requestFocus();

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);
		} else {
			// The popup needs the page user's details for its follow-dependent rows, so nothing
			// happens until pageUserDetailInfo has loaded. The drop-down sits 6 pixels above the
			// button's bottom edge.
			if (pageUserDetailInfo != null) {
				updateMoreDialog(pageUserDetailInfo);
				menuMore.showAsDropDown(rightButton, 0, -6);
			}
		}
	}

	public void clickOnClearText(View view) {
		// The empty text triggers afterTextChanged, which hides the results panel and starts no
		// search.
		searchBox.setText("");
	}

	public void clickOnNumCollections(View view) {
		Intent i = new Intent(this, CollectionFoldersActivity.class);
		i.putExtra("screenName", screenName);
		startActivity(i);
	}

	/**
	 * Returns false so the list still receives the event and scrolls normally.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			searchBox.clearFocus();
		}

		return false;
	}

	@Override
	protected UpdateEntriesAdapter createUpdateEntriesAdapter() {
		// Updates are shown with the logged-in user's screen name, whichever page is open.
		return new UpdateEntriesAdapter(this, imageLoader, userService
				.getLoginUserInfo().getUser().getScreenName());
	}

	@Override
	protected CommentHandler getCommentHandler() {
		// On the logged-in user's own page, a like callback removes the comment by its id through
		// onCommentDeleted. On other pages the inherited like handling runs.
		return new CommentHandler(this, userService, eventManager,
				loadLoginUserDetailInfo, new ChangeCommentUpdatesCallback(
						fileHelper, updateEntriesAdapter, loadUserUpdatesTask
								.getFilename()) {

					@Override
					public void onCommentLiked(MobileCommentDetail commentDetail) {
						if (isLoginUser()) {
							onCommentDeleted(commentDetail.getComment().getId());
						} else {
							super.onCommentLiked(commentDetail);
						}
					}
				});
	}

	public void clickOnLike(View v) {
		// The handler is built on the first like and kept for later clicks.
		if (commentHandler == null) {
			commentHandler = getCommentHandler();
		}
		commentHandler.clickOnLike((TextView) v);
	}

	/**
	 * Adds or removes this page's user ("u") from a named group of the logged-in user. The fields
	 * are set only by execute(boolean, String), so that overload must start the task. Adding sends
	 * the group name under the array-style key "gn[]", and removing sends it under "gn".
	 */
	private class ChangeUserGroupTask extends QualetoAsyncTask<Void> {

		private boolean isAdd;
		private String groupName;

		protected ChangeUserGroupTask(Context context) {
			super(context);
		}

		@Override
		public Void call() throws Exception {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("u", pageUserDetailInfo.getUser().getName());
			if (isAdd) {
				params.put("gn[]", groupName);
				httpHelper.post("user/group/member/add", params);
			} else {
				params.put("gn", groupName);
				httpHelper.post("user/group/member/remove", params);
			}
			return null;
		}

		public void execute(boolean isAdd, String groupName) {
			this.isAdd = isAdd;
			this.groupName = groupName;
			super.execute();
		}
	}

	private class SearchArticleTask extends
			SafeAsyncTask<List<MobileReaderItemEntry>> {

		private String query;

		@Override
		protected void onPreExecute() throws Exception {
			// Runs before each search. It empties the previous results, hides the no-results label
			// and shows the searching indicator.
			searchAdapter.clearMobileArticle();
			searchEmptyView.setVisibility(View.GONE);
			searchingLayout.setVisibility(View.VISIBLE);
		}

		public List<MobileReaderItemEntry> call() throws Exception {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("query", query);
			// Asks the server for up to 20 entries and parses the response's "itemEntries" field
			// into the list.
			params.put("num", 20);

			return httpHelper.get("user/search", params,
					new TypeReference<ArrayList<MobileReaderItemEntry>>() {
					}, "itemEntries");
		}

		@Override
		protected void onSuccess(List<MobileReaderItemEntry> itemEntries)
				throws Exception {
			// The no-results label shows only when the list is empty; otherwise the new entries
			// replace the adapter's contents.
			searchEmptyView.setVisibility(itemEntries.isEmpty() ? View.VISIBLE
					: View.GONE);
			searchAdapter.setMobileArticle(itemEntries);
		}

		@Override
		protected void onFinally() throws RuntimeException {
			// Hides the searching indicator whether the request succeeded or failed.
			searchingLayout.setVisibility(View.GONE);
		}

		public void execute(String query) {
			try {
				// Tries to stop a run still in progress before the new query is stored. An
				// UnsupportedOperationException from cancel is ignored so the new search still
				// starts.
				cancel(true);
			} catch (UnsupportedOperationException e) {
			}
			this.query = query;
			super.execute();
		}
	}
}
