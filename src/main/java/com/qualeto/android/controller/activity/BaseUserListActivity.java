/*
 * Shows a paged list of users who liked an item or a comment. The target is chosen by an id and a
 * UserListIdType read from the launch extras and saved again for recreation. One LoadUsersTask
 * does every load: the first run is forced and replaces the adapter's users, and each load-more
 * run asks for the next page and appends to them. Load-more stays enabled while the next page
 * number differs from the page count. Pull-to-refresh is turned off, and subclasses build the top
 * bar.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.UserListAdapter;
import com.qualeto.android.controller.task.ProgressWithLoginAccessTask;
import com.qualeto.android.model.domain.UserListIdType;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileUserInfo;
import com.qualeto.model.service.JacksonMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

public abstract class BaseUserListActivity extends LoginAccessActivity {
	private static final String EXTRA_ID = "id";
	private static final String EXTRA_USER_LIST_ID_TYPE = "userListIdType";
	
	protected UserListIdType userListIdType;
	private String id;
	@Inject
	private ImageLoader imageLoader;
	private XListView listView;
	private UserListAdapter adapter;
	private LoadUsersTask loadUsersTask;
	
	@Override
	protected void onAccessibleCreate(Bundle savedInstanceState) {
    	Bundle extras = Utils.getExtras(savedInstanceState, this);
    	id = extras.getString(EXTRA_ID);
    	// ITEM_ID selects the item endpoint; any other value, including a missing one, selects the
    	// comment endpoint.
    	userListIdType = (UserListIdType) extras.getSerializable(EXTRA_USER_LIST_ID_TYPE);
		
        setContentView(R.layout.activity_xlist);
        
        listView = (XListView) findViewById(R.id.list_view);
        
        // The id and list type are already set when the subclass's initTopBar runs, so it can read
        // them.
        initTopBar();
        
        initListView();
        
        // The same task instance is reused for every later load-more, and its fields carry the
        // paging state from one response to the next.
        loadUsersTask = new LoadUsersTask(this);
        loadUsersTask.execute(true);
        // With pull-to-refresh off, the only way to get new rows after the first load is
        // load-more.
        listView.enablePullRefresh(false);
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(EXTRA_ID, id);
		outState.putSerializable(EXTRA_USER_LIST_ID_TYPE, userListIdType);
		super.onSaveInstanceState(outState);
	}
    
    @Override
    protected int getNightTheme() {
    	return R.style.UserListActivityNight;
    }
	
	private void initListView() {
		listView.setOnLoadMoreListener(new XListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				loadUsersTask.execute(false);
			}
		});
        
        adapter = new UserListAdapter(this, imageLoader);
        listView.setAdapter(adapter);
	}
	
	protected abstract void initTopBar();

	public static void startFrom(Context context, String id, UserListIdType userListIdType) {
		Bundle bundle = new Bundle();
		bundle.putString(EXTRA_ID, id);
		bundle.putSerializable(EXTRA_USER_LIST_ID_TYPE, userListIdType);
		Utils.startActivity(context, R.string.uri_user_list_component, bundle);
	}

	public void clickOnUser(View view) {
		BaseUserActivity.startFrom(this, (String) view.getTag());
	}
	
	private class LoadUsersTask extends ProgressWithLoginAccessTask<List<MobileUserInfo>> {
		@Inject
		private JacksonMapper jacksonMapper;
		@Inject
		private HttpHelper httpHelper;
		
		private int nextPageNumber;
		private int pageCount;
		/**
		 * True for the first load, which replaces the list; false for load-more runs, which append
		 * to it.
		 */
		private boolean forceUpdate;

		protected LoadUsersTask(Context context) {
			super(context);
		}
		
		public void execute(boolean forceUpdate) {
			this.forceUpdate = forceUpdate;
			execute();
		}

		@Override
		public List<MobileUserInfo> call() throws Exception {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("id", id);
			// A forced load sends no "p", so the server picks the page itself; later loads ask for
			// the page after the last one received.
			if (!forceUpdate) {
				params.put("p", nextPageNumber);
			}
			JsonNode jsonNode = httpHelper.get(userListIdType == UserListIdType.ITEM_ID ? "item/like/users" : "comment/like/users", params );
    		// For example, a reply with pageNumber 2 and pageCount 3 sets nextPageNumber to 3, and
    		// onFinally then turns load-more off.
    		this.nextPageNumber = jacksonMapper.fromJson(jsonNode, Integer.class, "pageNumber") + 1;
    		this.pageCount = jacksonMapper.fromJson(jsonNode, Integer.class, "pageCount");
			List<MobileUserInfo> users = jacksonMapper.fromJson(jsonNode, new TypeReference<ArrayList<MobileUserInfo>>() {
			}, "userInfos");
			return users;
		}

		@Override
		protected void onSuccess(List<MobileUserInfo> users) throws Exception {
			// The first load replaces whatever the adapter holds, while load-more results are
			// added to it.
			if (forceUpdate) {
        		adapter.setUsers(users);
            } else {
            	adapter.addUsers(users);
            } 
		}
		
		@Override
		protected void onFinally() throws RuntimeException {
			super.onFinally();
			// This runs after success and after failure. If the first request fails before either
			// field is set, both are still 0, so load-more stays off.
			listView.enableLoadMore(nextPageNumber != pageCount);
		}

		@Override
		protected void processOwnException(Exception e) throws RuntimeException {
			// Every load failure shows the same short toast, whether it was the first load or a
			// load-more.
			contextToast.show(R.string.toast_load_error, Toast.LENGTH_SHORT);
		}
	}
}
