/*
 * Adapter for user search results, with each row a UserItem over flat_user_list_item showing the
 * user's description and a follow button. getView picks the follow or cancel image from the local
 * followed set, which only updateFollowState changes, so a user counts as followed only after an
 * odd number of toggles since construction. The follow button is hidden on the row whose user
 * equals loginUser.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.qualeto.android.R;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.domain.mobile.MobileUserSearchResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 搜索用户结果的adapter
 */
public class UserSearchResultAdapter extends BaseAdapter {
	/**
	 * Initialised empty, so getCount and clear work before setUserResults is called.
	 */
	private List<MobileUserSearchResult> userSearchResults = new ArrayList<MobileUserSearchResult>();

	private ImageLoader imageLoader;
	private LayoutInflater inflater;
	
	private Set<MobileUser> followed;
	
	private MobileUser loginUser;

	public UserSearchResultAdapter(Context context, MobileUser loginUser, ImageLoader imageLoader) {
		this.loginUser = loginUser;
		this.imageLoader = imageLoader;
		inflater = LayoutInflater.from(context);
		followed = new HashSet<MobileUser>();
	}

	public void setUserResults(List<MobileUserSearchResult> userSearchResults) {
		this.userSearchResults = userSearchResults;
		notifyDataSetChanged();
	}
	
	public void clear() {
		// Empties the held list in place, which after setUserResults is the caller's list.
		userSearchResults.clear();
		notifyDataSetChanged();
	}
	
	public List<MobileUserSearchResult> getUsers() {
		return userSearchResults;
	}

	@Override
	public int getCount() {
		return userSearchResults.size();
	}

	@Override
	public Object getItem(int position) {
		return userSearchResults.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		UserItem item;
		if (view == null) {
			view = inflater.inflate(R.layout.flat_user_list_item, parent, false);
			item = new UserItem(view);
			view.setTag(R.id.view_tag, item);
		} else {
			item = (UserItem) view.getTag(R.id.view_tag);
		}
		MobileUser mobileUser = userSearchResults.get(position).getUser();
		
		// loginUser must not be null, because equals is called on it for every row.
		item.display(imageLoader, mobileUser, followed.contains(mobileUser), mobileUser.getDescription(), loginUser.equals(mobileUser));
		return view;
	}
	
	public void updateFollowState(MobileUser user) {
		// Toggle: calling twice for the same user restores the original state. Matching uses
		// MobileUser equals and hashCode.
		if (followed.contains(user)) {
			followed.remove(user);
		} else {
			followed.add(user);
		}
		notifyDataSetChanged();
	}
}
