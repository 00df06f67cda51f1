/*
 * Shows MobileUserInfo rows through UserItem on the round-corner layout, with the description
 * built from each user's like and collection counts. addUsers appends to the current list and
 * setUsers replaces it, and both refresh the view. updateFollowed toggles a user's membership in
 * the diff set and refreshes.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.domain.mobile.MobileUserInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UserListAdapter extends BaseAdapter {
	private List<MobileUserInfo> userInfos;
	private ImageLoader imageLoader;

	private LayoutInflater inflater;

	private Context context;
	
	private Set<MobileUser> diff;
	
	public UserListAdapter(Context context, ImageLoader imageLoader) {
		this.context = context;
		this.imageLoader = imageLoader;
		inflater = LayoutInflater.from(context);
		userInfos = new ArrayList<MobileUserInfo>();
		diff = new HashSet<MobileUser>();
	}

	public void addUsers(List<MobileUserInfo> users) {
		// Appends into whatever list is currently held, which after setUsers is the caller's own
		// list object.
		userInfos.addAll(users);
		notifyDataSetChanged();
	}

	public void setUsers(List<MobileUserInfo> users) {
		userInfos = users;
		notifyDataSetChanged();
	}

	public List<MobileUserInfo> getUsers() {
		return userInfos;
	}

	@Override
	public int getCount() {
		return userInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return userInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		UserItem item;
		if (view == null) {
			view = inflater.inflate(R.layout.round_corner_user_list_item,
					parent, false);
			item = new UserItem(view);
			// A keyed tag is used, so the view's plain tag stays free for other uses.
			view.setTag(R.id.view_tag, item);
		} else {
			item = (UserItem) view.getTag(R.id.view_tag);
		}

		MobileUserInfo userInfo = userInfos.get(position);
		
		// The three-argument display is used, so the follow button is left as the layout defines
		// it.
		item.display(
				userInfo.getUser(),
				context.getString(R.string.user_list_item_description,
						userInfo.getDetail().getNumLikeActivities(),
						userInfo.getDetail().getNumCollectionItems()),
				imageLoader);
		return view;
	}
	
	public void updateFollowed(MobileUser mobileUserFollowRqst) {
		// Toggles on each call: the first call for a user adds them and the second removes them.
		// Matching uses MobileUser equals and hashCode.
		if (diff.contains(mobileUserFollowRqst)) {
			diff.remove(mobileUserFollowRqst);
		} else {
			diff.add(mobileUserFollowRqst);
		} 
		notifyDataSetChanged();
	}

	public static enum UserListType {
		RELATION, LIKER
	};
}
