/*
 * Backs a follow-suggestions list that shows registered friends first, then elites, across one run
 * of positions, and tracks which users the viewer has toggled as followed. The two setters fill
 * the lists independently. refreshDataSet redraws only once both are set. getView asks UserItem to
 * draw each row with the user's current followed flag. updateFollowState flips membership in the
 * shared followed set and redraws, and getFollowed hands out that same live set.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.qualeto.android.R;
import com.qualeto.android.model.domain.NewFriend;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AddFriendsListAdapter extends BaseAdapter {

	private ImageLoader imageLoader;
	private LayoutInflater inflater;
	private List<NewFriend> registeredFriends;
	private List<NewFriend> elites;
	/**
	 * Users toggled to followed in this screen; HashSet membership relies on MobileUser's equals
	 * and hashCode.
	 */
	private Set<MobileUser> followed;

	public AddFriendsListAdapter(Context context, ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
		inflater = LayoutInflater.from(context);
		followed = new HashSet<MobileUser>();
	}

	public void setElites(List<NewFriend> elites) {
		this.elites = elites;
	}

	public void setRegisteredFriends(List<NewFriend> registeredFriends) {
		this.registeredFriends = registeredFriends;
	}

	/**
	 * Returns false and skips the redraw while either list is still null, so callers can tell
	 * whether both loads have arrived.
	 */
	public boolean refreshDataSet() {
		if (registeredFriends != null && elites != null) {
			notifyDataSetChanged();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int getCount() {
		return (registeredFriends == null ? 0 : registeredFriends.size())
				+ (elites == null ? 0 : elites.size());
	}

	@Override
	public NewFriend getItem(int position) {
		// Positions below the registered count come from registeredFriends, and the rest are
		// shifted into elites; with 3 registered friends, position 4 maps to elites.get(1).
		return registeredFriends != null
				&& position < registeredFriends.size() ? registeredFriends
				.get(position) : elites.get(position
				- (registeredFriends == null ? 0 : registeredFriends.size()));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserItem friendItem;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.flat_user_list_item, parent,
					false);
			friendItem = new UserItem(convertView);
			convertView.setTag(R.id.view_tag, friendItem);
		} else {
			// The holder is stored under the R.id.view_tag key, so it must be read back with the
			// same key.
			friendItem = (UserItem) convertView.getTag(R.id.view_tag);
		}
		NewFriend friend = getItem(position);
		MobileUser user = friend.getUser();
		friendItem.display(imageLoader, user, followed.contains(user),
				friend.getDescription());
		return convertView;
	}

	/**
	 * Toggles the user in or out of the followed set, then redraws so the row's follow state
	 * changes.
	 */
	public void updateFollowState(MobileUser user) {
		if (followed.contains(user)) {
			followed.remove(user);
		} else {
			followed.add(user);
		}
		notifyDataSetChanged();
	}

	public Set<MobileUser> getFollowed() {
		return followed;
	}

	public List<NewFriend> getRegisteredFriends() {
		return registeredFriends;
	}

	public List<NewFriend> getElites() {
		return elites;
	}
}
