/*
 * Shows a paged list of the users related to one user, either the ones that user follows or their
 * fans, as chosen by the launch or saved extras. Creation reads the relation type and user name
 * and fills the label map. It then lets the subclass build its top bar, wires refresh and
 * load-more on the list, and starts loading page 0. One LoadUserRelationsTask instance serves
 * every load, so its page number, page count and failure flag carry over from one run to the next.
 * Page 0 replaces the list and is cached to a file per relation type, and later pages are
 * appended.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.UserListAdapter;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileUserInfo;
import com.qualeto.model.service.JacksonMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

public abstract class BaseUserRelationActicity extends LoginAccessActivity {
	@Inject
	private HttpHelper httpHelper;
	@Inject
	private JacksonMapper jacksonMapper;
	@Inject
	private FileHelper fileHelper;
	@Inject
	private ImageLoader imageLoader;

	/**
	 * Holds the display string for each relation type. It is filled before initTopBar runs, so a
	 * subclass can read its title from it there.
	 */
	protected Map<UserPageRelationType, String> userPageRelationTypeNameMap;
	/**
	 * The single task reused for every load; its paging fields persist between executions.
	 */
	private LoadUserRelationsTask loadUserRelationTask;

	private XListView listView;
	private UserListAdapter adapter;

	protected UserPageRelationType userPageRelationType;
	private String userName;

	private TextView emptyView;

	public static final String EXTRA_USER_PAGE_RELATION_TYPE = "type";
	public static final String EXTRA_USER_NAME = "userName";

	@Override
	protected void onAccessibleCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_xlist);
		listView = (XListView) findViewById(R.id.list_view);
		emptyView = (TextView) findViewById(R.id.empty_content);

		// onSaveInstanceState writes the same two keys that are read below.
		Bundle extras = Utils.getExtras(savedInstanceState, this);

		userPageRelationType = (UserPageRelationType) extras.getSerializable(EXTRA_USER_PAGE_RELATION_TYPE);
		userName = extras.getString(EXTRA_USER_NAME);

		// Anonymous HashMap subclass filled in an instance initializer; HashMap is Serializable,
		// hence the serialVersionUID.
		userPageRelationTypeNameMap = new HashMap<BaseUserRelationActicity.UserPageRelationType, String>() {
			private static final long serialVersionUID = -8376610633243120785L;

			{
				put(UserPageRelationType.FOLLOWINGS, getString(R.string.user_followings));
				put(UserPageRelationType.FANS, getString(R.string.user_fans));
			}
		};

		// Runs after the map is built, so it may use userPageRelationTypeNameMap.
		initTopBar();
		initListView();

		// A fresh task starts with pageNumber 0, so this first execute loads the first page.
		loadUserRelationTask = new LoadUserRelationsTask(this);
		listView.showLoadingState();
		loadUserRelationTask.execute();
	}

	@Override
	protected int getNightTheme() {
		return R.style.UserRelationActivityNight;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(EXTRA_USER_PAGE_RELATION_TYPE, userPageRelationType);
		outState.putString(EXTRA_USER_NAME, userName);
		super.onSaveInstanceState(outState);
	}

	protected abstract void initTopBar();

	private void initListView() {
		listView.setOnRefreshListener(new XListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Resetting pageNumber to 0 makes onSuccess replace the list and rewrite the cache
				// instead of appending.
				loadUserRelationTask.execute(0);
			}
		});
		listView.setOnLoadMoreListener(new XListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// Uses the pageNumber that the previous onFinally advanced or, after a failure, kept, so
				// this fetches the next page or the failed one again.
				loadUserRelationTask.execute();
			}
		});

		adapter = new UserListAdapter(this, imageLoader);
		listView.setAdapter(adapter);
	}

	/**
	 * Fetches one page per run. The server returns a page count and that page's users. onFinally
	 * decides whether load-more stays on and which page comes next.
	 */
	protected class LoadUserRelationsTask extends QualetoAsyncTask<List<MobileUserInfo>> {
		private static final String USER_FANS_FILENAME = "user_fans_info";
		private static final String USER_FOLLOWING_FILENAME = "user_following_info";

		/**
		 * Total pages as last reported by the server, compared in onFinally.
		 */
		private int pageCount;
		/**
		 * Zero-based number of the page the next plain execute() will fetch.
		 */
		private int pageNumber;
		/**
		 * Set only when a page after the first fails; onFinally reads it and clears it.
		 */
		private boolean pageFailed;

		protected LoadUserRelationsTask(Context context) {
			super(context);
		}

		@SuppressWarnings("serial")
		@Override
		public List<MobileUserInfo> call() throws Exception {
			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("u", userName);
			parameters.put("p", pageNumber);

			// Followings and fans use different endpoints and separate cache files.
			return userPageRelationType == UserPageRelationType.FOLLOWINGS ?
					getUserRelations("user/list/followings", parameters, USER_FOLLOWING_FILENAME):
					getUserRelations("user/list/fans/v2", parameters, USER_FANS_FILENAME);
		}

		/**
		 * Any failure, network or parsing, on the first page falls back to the cached list for this
		 * relation type. A failure on a later page is rethrown and that page stays next.
		 * That cache only ever holds a first page, because onSuccess writes it only when
		 * pageNumber is 0.
		 */
		private List<MobileUserInfo> getUserRelations(String path, Map<String, Object> parameters, String filename) throws JacksonMapper.JacksonException, IOException {
			List<MobileUserInfo> userRelations;
			try {
				JsonNode jsonNode = httpHelper.get(path, parameters);
				// pageCount is assigned before the list is parsed, so it is already updated if the
				// list parse then fails.
				pageCount = jacksonMapper.fromJson(jsonNode, Integer.class, "pageCount");
				userRelations = jacksonMapper.fromJson(jsonNode, new TypeReference<ArrayList<MobileUserInfo>>() {}, "userRelations");
			} catch (Exception e) {
				logger.e(e);
				if (pageNumber > 0) {
					pageFailed = true;
					throw e;
				}
				userRelations = fileHelper.read(filename, new TypeReference<ArrayList<MobileUserInfo>>() {});
			}
			return userRelations;
		}

		@Override
		protected void onSuccess(List<MobileUserInfo> userRelations) throws Exception {
			if (!userRelations.isEmpty() && pageNumber == 0)
				if (userPageRelationType == UserPageRelationType.FOLLOWINGS)
					fileHelper.write(userRelations, USER_FOLLOWING_FILENAME);
				else
					fileHelper.write(userRelations, USER_FANS_FILENAME);
			// Page 0 replaces the adapter contents and any later page is appended.
			if (pageNumber == 0)
				adapter.setUsers(userRelations);
			else
				adapter.addUsers(userRelations);
		}

		@Override
		protected void onFinally() throws RuntimeException {
			// Ends whichever indicator matches this load, load-more for later pages and refresh
			// for page 0.
			if (pageNumber > 0) {
				listView.onLoadMoreComplete();
			} else {
				listView.onRefreshComplete();
				listView.setSelection(0);
				// The empty view is updated only after page 0, since appending a page cannot empty
				// the list.
				emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
			}
			// The check runs before the increment. With pageCount 3, loading page 0 gives 1 != 3,
			// so load-more stays on. Loading page 2 gives 3 == 3, so load-more turns off. After a
			// failed page it stays on, so that page can be asked for again.
			listView.enableLoadMore(pageFailed || pageNumber +1 != pageCount);
			if (pageFailed)
				pageFailed = false;
			else
				pageNumber++;
		}

		/**
		 * Sets the page to fetch, then runs the task; used by refresh with 0.
		 */
		public void execute(int pageNumber) {
			this.pageNumber = pageNumber;
			execute();
		}
	}

	/**
	 * Passed through bundles as a Serializable extra; enums are serializable by default.
	 */
	public enum UserPageRelationType {
		FOLLOWINGS,
		FANS
	}

	/**
	 * Expects the clicked view's tag to be the user name String handed to
	 * BaseUserActivity.startFrom.
	 */
	public void clickOnUser(View view) {
		BaseUserActivity.startFrom(this, (String) view.getTag());
	}
}
