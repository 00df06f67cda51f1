/*
 * Shows the user's Weibo friends for one connect app in two groups: app users not yet followed and
 * Weibo accounts that are not registered. onCreate fills the main adapter from cached files first.
 * LoadWeiboFriendsTask then fetches fresh lists, rewrites the same cache files and refreshes the
 * adapter. The search box filters the same two shared lists on a background SearchUsersTask into a
 * second adapter. The follow, invite and user buttons take their data from tags on the clicked
 * view.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.controller.adapter.WeiboFriendsAdapter;
import com.qualeto.android.controller.task.ChangeRelationTask;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.domain.mobile.MobileUserWithWeiboProfile;
import com.qualeto.model.domain.mobile.MobileWeiboUserProfile;
import com.qualeto.model.service.JacksonMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;
import roboguice.util.SafeAsyncTask;

public class WeiboFriendsActivity extends FlingGestureRoboActivity implements
		View.OnTouchListener {
	/**
	 * One key serves three uses: the launch intent extra, the saved instance state and the request
	 * parameter name in LoadWeiboFriendsTask.
	 */
	private static final String EXTRA_APP = "app";

	/**
	 * Each of these two names is used twice: as the field read from the server reply and as the
	 * cache file name passed to getCacheFilePath.
	 */
	private static final String NOT_FOLLOWED_USERS = "notFollowedUsers";
	private static final String UNREGISTER_USERS = "unregisterUsers";

	@Inject
	private HttpHelper httpHelper;

	@Inject
	private FileHelper fileHelper;

	@Inject
	protected JacksonMapper jacksonMapper;

	@Inject
	private ImageLoader imageLoader;

	@InjectView(R.id.list_view)
	private ListView usersList;

	@InjectView(R.id.top_bar_title)
	private TextView titleView;

	@InjectView(R.id.search)
	private ImageView searchView;

	@InjectView(R.id.search_list)
	private ListView searchList;

	@InjectView(R.id.search_layout)
	private RelativeLayout searchLayout;

	@InjectView(R.id.search_box_layout)
	private LinearLayout searchBoxLayout;

	@InjectView(R.id.search_box)
	private EditText searchBox;

	@InjectView(R.id.clear_text)
	private ImageView clearText;

	@InjectView(R.id.search_empty)
	private TextView emptyView;

	@InjectResource(R.string.search_weibo_user)
	private String searchUser;

	/**
	 * These two lists are shared by the cache load, the network load and the search. Each load
	 * replaces the references instead of changing the lists in place, and SearchUsersTask reads
	 * whatever was last assigned.
	 */
	private List<MobileUserWithWeiboProfile> userWithWeiboProfiles;
	private List<MobileWeiboUserProfile> weiboUserProfiles;
	/**
	 * This stays null until the first clickOnSearch, and afterTextChanged uses that null to decide
	 * whether a search may run.
	 */
	private SearchUsersTask searchUsersTask;

	private WeiboFriendsAdapter weiboFriendsAdapter;
	private WeiboFriendsAdapter searchResultAdapter;

	private MobileSocialConnectApp app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_weibo_friends);

		Utils.disableOverScroll(usersList);
		Utils.disableOverScroll(searchList);

		// onSaveInstanceState stores the app under the same key, so a recreated activity can read
		// it back from savedInstanceState.
		app = (MobileSocialConnectApp) Utils.getExtras(savedInstanceState,
				this).getSerializable(EXTRA_APP);

		searchBoxLayout.setBackgroundResource(R.drawable.input_box_bg_1);
		clearText.setImageResource(R.drawable.ic_top_bar_clear_text);
		// SINA gets the Sina title, and any other app gets the QQ title.
		titleView
				.setText(app == MobileSocialConnectApp.SINA ? R.string.sina_weibo
						: R.string.qq_weibo);
		// The hint icon follows the current day or night theme mode.
		searchBox.setHint(Utils.createIconPrefixSpan(
				searchUser,
				getResources().getDrawable(
						themeMode.isDayMode() ? R.drawable.ic_top_bar_search_hint
								: R.drawable.ic_top_bar_search_hint_night)));

		searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// onTouch clears focus when either list scrolls, so scrolling also reaches this
				// branch and hides the keyboard.
				if (!hasFocus) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
				}
			}
		});

		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The clear button shows only while the box holds text.
				clearText.setVisibility(s.length() == 0 ? View.GONE
						: View.VISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String query = s.toString();
				// This runs on every edit, including setText("") in clickOnSearch. A non-empty
				// query searches only once clickOnSearch has created searchUsersTask.
				if (query.length() != 0 && searchUsersTask != null) {
					searchLayout.setVisibility(View.VISIBLE);
					searchUsersTask.execute(query);
				} else {
					searchLayout.setVisibility(View.GONE);
				}
			}
		});

		weiboFriendsAdapter = new WeiboFriendsAdapter(this, imageLoader, app);

		usersList.setAdapter(weiboFriendsAdapter);
		usersList.setOnTouchListener(this);

		// The cache is read off the main thread, and onSuccess then fills the adapter on the UI
		// thread.
		new SafeAsyncTask<Void>() {

			@Override
			public Void call() throws Exception {

				userWithWeiboProfiles = fileHelper.read(
						getCacheFilePath(NOT_FOLLOWED_USERS),
						new TypeReference<List<MobileUserWithWeiboProfile>>() {
						});
				weiboUserProfiles = fileHelper
						.read(getCacheFilePath(UNREGISTER_USERS),
								new TypeReference<List<MobileWeiboUserProfile>>() {
								});

				return null;
			}

			@Override
			protected void onSuccess(Void t) throws Exception {

				weiboFriendsAdapter.setUsers(userWithWeiboProfiles,
						weiboUserProfiles);

				// The progress dialog is shown only when the cache produced nothing to display.
				// With cached friends, the refresh runs silently behind the cached list.
				new LoadWeiboFriendsTask(WeiboFriendsActivity.this,
						weiboFriendsAdapter.isEmpty()).execute();
			}
		}.execute();

	}

	protected int getNightTheme() {
		return R.style.WeiboFriendsActivityNight;
	}

	private String getCacheFilePath(String filename) {
		// For example, SINA with NOT_FOLLOWED_USERS gives "weibo/friends/SINA/notFollowedUsers",
		// so each app keeps its own cache.
		return "weibo/friends/" + app.name() + "/" + filename;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(EXTRA_APP, app);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the event to the list, so it still scrolls.
		if (event.getAction() == MotionEvent.ACTION_MOVE)
			searchBox.clearFocus();
		return false;
	}

	public void clickOnBack(View view) {
		// The first back press only leaves search mode and restores the title and search icon. The
		// activity finishes only when the search box is already hidden.
		if (searchBoxLayout.getVisibility() == View.VISIBLE) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

			searchView.setVisibility(View.VISIBLE);
			titleView.setVisibility(View.VISIBLE);
			searchBoxLayout.setVisibility(View.GONE);
			searchLayout.setVisibility(View.GONE);
		} else
			finish();
	}

	@Override
	public void onBackPressed() {
		// A null view is passed because clickOnBack never reads its argument.
		clickOnBack(null);
	}

	public void clickOnSearch(View view) {
		// The search adapter and first task are created once, on the first search. The adapter
		// must be assigned first because the SearchUsersTask constructor hands its lists to
		// searchResultAdapter.
		if (searchUsersTask == null) {

			searchResultAdapter = new WeiboFriendsAdapter(this, imageLoader,
					app);

			searchList.setAdapter(searchResultAdapter);
			searchList.setOnTouchListener(this);

			searchUsersTask = new SearchUsersTask();
		}

		searchView.setVisibility(View.GONE);
		titleView.setVisibility(View.GONE);

		searchBoxLayout.setVisibility(View.VISIBLE);
		searchBox.setText("");
		searchBox.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchBox,
				InputMethodManager.SHOW_IMPLICIT);
	}

	public void clickOnClearText(View view) {
		searchBox.setText("");
	}

	public void clickOnInvite(View view) {
		// The view's tag carries the String that InviteActivity needs for this app.
		InviteActivity.startFrom(this, (String) view.getTag(), app);
	}

	public void clickOnFollow(View view) {
		// The plain tag holds the MobileUser. The user_info_tag tag holds the Boolean that is
		// passed with the user name to ChangeRelationTask.
		final MobileUser user = (MobileUser) view.getTag();

		new ChangeRelationTask(this) {

			@Override
			protected void updateAdapter() {
				// The search adapter is updated only while the search box is showing. It exists
				// then, because clickOnSearch creates it before showing the box.
				if (searchBoxLayout.isShown()) {
					searchResultAdapter.updateFollowState(user);
				}
				weiboFriendsAdapter.updateFollowState(user);
			}

		}.execute(user.getName(),
				(Boolean) view.getTag(R.id.user_info_tag));
	}

	public void clickOnUser(View view) {
		String screenName = (String) view.getTag();
		// Views without a screen-name tag are ignored.
		if (screenName != null) {
			UserActivity.startFrom(this, screenName);
		}
	}

	public static void startFrom(Context context, MobileSocialConnectApp app) {
		Intent intent = new Intent(context, WeiboFriendsActivity.class);

		intent.putExtra(EXTRA_APP, app);

		context.startActivity(intent);
	}

	/**
	 * Fetches both friend lists from the server, caches them and pushes them to the main adapter.
	 * The optional dialog is controlled through onPreExecute.
	 */
	private class LoadWeiboFriendsTask extends
			ProgressAsyncTask<JsonNode> {
		private boolean showDialog;

		protected LoadWeiboFriendsTask(Context context, boolean showDialog) {
			super(context, R.string.message_getting_weibo_friends);
			this.showDialog = showDialog;
		}

		@Override
		protected void onPreExecute() throws Exception {
			// When showDialog is false, the superclass step, which was given the progress message,
			// is skipped.
			if (showDialog) {
				super.onPreExecute();
			}
		}

		@Override
		public JsonNode call() throws Exception {
			Map<String, Object> param = new HashMap<String, Object>();
			param.put(EXTRA_APP, app);

			// One reply carries both lists under the two field names read below.
			JsonNode result = httpHelper.get("weibo/friends", param);

			userWithWeiboProfiles = jacksonMapper.fromJson(result,
					new TypeReference<List<MobileUserWithWeiboProfile>>() {
					}, NOT_FOLLOWED_USERS);

			weiboUserProfiles = jacksonMapper.fromJson(result,
					new TypeReference<List<MobileWeiboUserProfile>>() {
					}, UNREGISTER_USERS);

			// These writes overwrite the cache files, so the next onCreate shows these lists
			// immediately.
			fileHelper.write(userWithWeiboProfiles,
					getCacheFilePath(NOT_FOLLOWED_USERS));
			fileHelper.write(weiboUserProfiles,
					getCacheFilePath(UNREGISTER_USERS));
			return result;
		}

		@Override
		protected void onSuccess(JsonNode result) throws Exception {
			weiboFriendsAdapter.setUsers(userWithWeiboProfiles,
					weiboUserProfiles);
		}
	}

	/**
	 * Owns the two result lists that searchResultAdapter displays. execute(String) starts each
	 * query on a fresh instance, which becomes searchUsersTask and hands its own lists to the
	 * adapter. Only that instance updates the views.
	 */
	private class SearchUsersTask extends SafeAsyncTask<Void> {
		private List<MobileUserWithWeiboProfile> userWithWeiboProfileResult;
		private List<MobileWeiboUserProfile> weiboUserProfilesResult;

		private String query;

		public SearchUsersTask() {
			userWithWeiboProfileResult = new ArrayList<MobileUserWithWeiboProfile>();
			weiboUserProfilesResult = new ArrayList<MobileWeiboUserProfile>();
			// The constructor reads searchResultAdapter, so that adapter must already exist.
			searchResultAdapter.setUsers(userWithWeiboProfileResult,
					weiboUserProfilesResult);
		}

		@Override
		protected void onPreExecute() throws Exception {
			userWithWeiboProfileResult.clear();
			weiboUserProfilesResult.clear();
		}

		@Override
		public Void call() throws Exception {

			// This is a case-sensitive substring match on a background thread. For example, the
			// query "ab" matches "xaby" but not "XAB".
			for (MobileUserWithWeiboProfile userProfile : userWithWeiboProfiles) {
				if (userProfile.getUser().getScreenName().contains(query))
					userWithWeiboProfileResult.add(userProfile);
			}

			for (MobileWeiboUserProfile weiboProfile : weiboUserProfiles) {
				if (weiboProfile.getWeiboScreenName().contains(query))
					weiboUserProfilesResult.add(weiboProfile);
			}

			return null;
		}

		@Override
		protected void onSuccess(Void t) throws Exception {
			// A result from an older query is dropped. If "a" is followed by "ab", only the "ab"
			// task still equals searchUsersTask. The adapter already holds the lists of the newest
			// instance.
			if (searchUsersTask != this) {
				return;
			}
			// The empty view appears only when both result lists have zero entries.
			emptyView.setVisibility(userWithWeiboProfileResult.size()
					+ weiboUserProfilesResult.size() > 0 ? View.GONE
					: View.VISIBLE);
			searchResultAdapter.notifyDataSetChanged();
		}

		/**
		 * Tries to cancel the earlier run and ignores UnsupportedOperationException. The query is
		 * stored on the fresh task before execute() so that call() sees it.
		 */
		public void execute(String query) {
			try {
				cancel(true);
			} catch (UnsupportedOperationException e) {
			}
			SearchUsersTask next = new SearchUsersTask();
			next.query = query;
			// searchUsersTask is assigned before execute(), so onSuccess on this instance passes
			// the identity check.
			searchUsersTask = next;
			next.execute();
		}

	}
}
