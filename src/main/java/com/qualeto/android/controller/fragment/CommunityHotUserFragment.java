/*
 * Fills the community hot-users list by plugging a TopUserListAdapter and a user-loading task into
 * BaseCommunityHotFragment. The task hands the cache name, endpoint and response key to its base
 * constructor, and it sends the current timeType as its type parameter.
 */
package com.qualeto.android.controller.fragment;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import com.google.inject.Inject;
import com.qualeto.android.controller.adapter.TopUserListAdapter;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileTopUserInfo;

import java.util.List;

import org.codehaus.jackson.type.TypeReference;

public class CommunityHotUserFragment extends BaseCommunityHotFragment<List<MobileTopUserInfo>, TopUserListAdapter> {
	@Inject
	private ImageLoader imageLoader;
	
	@Override
	protected TopUserListAdapter createListAdapter() {
		return new TopUserListAdapter(getActivity(), imageLoader);
	}
	
	@Override
	protected BaseCommunityHotFragment<List<MobileTopUserInfo>, TopUserListAdapter>.LoadHotItemsTask createLoadHotItemsTask(
					Context context, TopUserListAdapter adapter, ProgressBar progressBar, View reloadView) {
		
		return new LoadHotUserListTask(getActivity(), adapter, progressBar, reloadView);
	}
	
	private class LoadHotUserListTask extends LoadHotItemsTask {
		
		protected LoadHotUserListTask(Context context, TopUserListAdapter adapter, ProgressBar progressBar, View reloadView) {
			super(context, adapter, progressBar, reloadView, "hot_users", "user/list/hot", "topUserDetails",
							new TypeReference<List<MobileTopUserInfo>>() {
							});
		}
		
		@Override
		protected void onPreExecute() throws Exception {
			super.onPreExecute();
			// The type parameter is added after the base pre-execute step, using the enum name of
			// the inherited timeType.
			addParam("type", timeType.name());
		}
		
		@Override
		protected void onSuccess(List<MobileTopUserInfo> t) throws Exception {
			// The adapter gets the user list before the base success handling runs.
			getAdapter().setUserInfo(t);
			super.onSuccess(t);
		}
	}
	
}
