/*
 * Base for screens that list one user's updates of a given update type, identified by screen name.
 * A subclass calls onLaunch with its layout. onLaunch reads the extras, builds the views and the
 * subclass's adapter, then creates a LoadUserUpdatesTask whose success hook refreshes the adapter
 * and the empty view after non-load-more loads. For the logged-in user's own updates, the cached
 * file is read first and shown without a network call. An empty cache or a failed read falls back
 * to a network refresh. Other users always start with a network refresh.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.BaseUpdateEntriesAdapter;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.LoadUserUpdatesTask;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.LoadMode;
import com.qualeto.android.model.domain.UserUpdateType;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.ArticlePageFactory;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.XListView;

import org.codehaus.jackson.JsonNode;

import roboguice.util.SafeAsyncTask;

public abstract class BaseUserUpdatesActivity extends LoginAccessActivity {
	private static final Logger logger = new Logger(BaseUserUpdatesActivity.class);

	/** 屏幕名 */
	protected String screenName;
	/** 用户动态类型 */
	private UserUpdateType userUpdateType;

	/**
	 * Supplied by the subclass through createUpdateEntriesAdapter during onLaunch.
	 */
	protected BaseUpdateEntriesAdapter updateEntriesAdapter;

	@Inject
	private NetworkHelper networkHelper;
	@Inject
	private ContextToast contextToast;
	@Inject
	private ActivityService activityService;
	@Inject
	private ArticlePageFactory articlePageFactory;
	@Inject
	protected LoadUserDetailInfoTask loadLoginUserDetailInfo;
	@Inject
	protected FileHelper fileHelper;

	protected XListView updateListView;
	protected LoadUserUpdatesTask loadUserUpdatesTask;

	private TextView emptyView;

	private static final String EXTRA_USER_UPDATE_TYPE = "userUpdateType";

	/**
	 * initViews must run before the adapter is attached, because it is what finds updateListView.
	 */
	protected void onLaunch(Bundle savedInstanceState, int layoutResId) {
		setContentView(layoutResId);

		Bundle extras = Utils.getExtras(savedInstanceState, this);
		screenName = extras.getString("screenName");
		userUpdateType = (UserUpdateType) extras.getSerializable(EXTRA_USER_UPDATE_TYPE);

		initViews();

		updateEntriesAdapter = createUpdateEntriesAdapter();
		updateListView.setAdapter(updateEntriesAdapter);

		loadUserUpdatesTask = new LoadUserUpdatesTask(this, updateListView, isLoginUser(), screenName, userUpdateType) {
			@Override
			protected void onSuccess(JsonNode data) throws Exception {
				super.onSuccess(data);

				// After a refresh the adapter is set again and the empty view follows the new
				// contents; load-more leaves both as they are.
				if (loadMode != LoadMode.LOADMORE) {
					updateListView.setAdapter(updateEntriesAdapter);
					emptyView.setVisibility(updateEntriesAdapter.isEmpty() ? View.VISIBLE : View.GONE);
				}
			}
		};

		updateListView.showLoadingState();

		// Only the logged-in user's own updates are read from the cache first.
		if (isLoginUser()) {
			new SafeAsyncTask<BaseUpdateEntriesAdapter.UpdatesData>() {
				@Override
				public BaseUpdateEntriesAdapter.UpdatesData call() throws Exception {
					// Uses the task's own filename, so the cache read matches the file the task
					// writes.
					return fileHelper.read(loadUserUpdatesTask.getFilename(), BaseUpdateEntriesAdapter.UpdatesData.class);
				}

				@Override
				protected void onSuccess(BaseUpdateEntriesAdapter.UpdatesData updatesData) throws Exception {
					// A non-empty cache is shown as is. An empty one triggers a network refresh
					// instead.
					if (!updatesData.getUpdateEntries().isEmpty()) {
						updateEntriesAdapter.setImageDisplayPolicy(Utils.getLoadThumbnailPolicy(prefHelper, networkHelper));
						updateEntriesAdapter.setUpdatesData(updatesData);
						// Load-more is enabled only when the cached data carries a max action
						// time.
						updateListView.enableLoadMore(updatesData.getMaxActionTimeInMs() != null);
						updateListView.onRefreshComplete();
						// The refresh time shown is the cache file's last modified time.
						updateListView.setRefreshTime(fileHelper.getFileLastModifiedTime(loadUserUpdatesTask.getFilename(), true));
					} else {
						loadUserUpdatesTask.execute(LoadMode.REFRESH);
					}
				}

				@Override
				protected void onException(Exception e) throws RuntimeException {
					// A failed cache read shows the empty view and a toast, then falls back to a
					// network refresh.
					emptyView.setVisibility(View.VISIBLE);
					contextToast.show(R.string.toast_load_error, Toast.LENGTH_SHORT);
					BaseUserUpdatesActivity.logger.e(e);
					loadUserUpdatesTask.execute(LoadMode.REFRESH);
				}
			}.execute();
		} else {
			loadUserUpdatesTask.execute(LoadMode.REFRESH);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Same keys as createBundle, so onLaunch reads restored state and launch extras alike.
		outState.putString("screenName", screenName);
		outState.putSerializable(EXTRA_USER_UPDATE_TYPE, userUpdateType);
		super.onSaveInstanceState(outState);
	}

	protected void initViews() {
		initTopBar();
		// initTopBar runs first, and the list view is looked up after setContentView in onLaunch.
		updateListView = (XListView) findViewById(R.id.user_updates);
		updateListView.setOnRefreshListener(new XListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshPage();
			}
		});
		updateListView.setOnLoadMoreListener(new XListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				loadUserUpdatesTask.execute(LoadMode.LOADMORE);
			}
		});

		emptyView = (TextView) findViewById(R.id.empty_content);
		emptyView.setText(R.string.user_update_empty);
	}

	protected abstract void initTopBar();

	protected abstract BaseUpdateEntriesAdapter createUpdateEntriesAdapter();

	protected void refreshPage() {
		// Overridable hook, also used by pull-to-refresh.
		loadUserUpdatesTask.execute(LoadMode.REFRESH);
	}

	protected boolean isLoginUser() {
		// Requires screenName to be non-null; it is compared with the logged-in user's screen
		// name.
		return screenName.equals(userService.getLoginUserInfo().getUser().getScreenName());
	}

	public void viewFullArticle(View view) {
		// The clicked view's tag must hold the Integer position of the entry in the adapter.
		ArticleInfo articleInfo = new ArticleInfo(updateEntriesAdapter
				.getItem(((Integer) view.getTag())).getItem());
		// The article is loaded through the factory's page before the article activity is started.
		articlePageFactory.get().load(articleInfo);
		Intent intent = BaseArticleActivity.createDefaultIntent(activityService.getRootActivity(), articleInfo);
		startActivity(intent);
	}

	public abstract void clickOnUser(View view);

	protected static void startFrom(Context fromContext, String screenName, UserUpdateType userUpdateType) {
		// The target screen is resolved from the update type's URI.
		Utils.startActivity(fromContext, userUpdateType.getUri(), createBundle(screenName, userUpdateType));
	}

	public static Bundle createBundle(String screenName, UserUpdateType userUpdateType) {
		Bundle bundle = new Bundle();
		bundle.putString("screenName", screenName);
		bundle.putSerializable(EXTRA_USER_UPDATE_TYPE, userUpdateType);
		return bundle;
	}
}
