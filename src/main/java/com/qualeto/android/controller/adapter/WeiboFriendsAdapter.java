/*
 * Shows two lists as one: first registered users with linked Weibo profiles, then Weibo profiles
 * with no account. Positions below mobileUserWithWeiboProfile.size() map to the first list, and
 * the rest map to the second, offset by that size. Two view types keep recycled rows matched to
 * their layouts: registered rows use UserItem with a follow button and the others use
 * UnregisteredFriendItem. updateFollowState toggles users in the followed set, which getView reads
 * to choose the follow image.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.qualeto.android.R;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.domain.mobile.MobileUserWithWeiboProfile;
import com.qualeto.model.domain.mobile.MobileWeiboUserProfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 微博好友adapter
 */
public class WeiboFriendsAdapter extends BaseAdapter {

	private Context context;
	private MobileSocialConnectApp app;
	private ImageLoader imageLoader;

	private LayoutInflater inflater;

	private List<MobileWeiboUserProfile> weiboUserProfiles;
	/**
	 * Always listed before weiboUserProfiles; getItem and getItemViewType both depend on that
	 * order.
	 */
	private List<MobileUserWithWeiboProfile> mobileUserWithWeiboProfile;
	
	private Set<MobileUser> followed;

	private static final int TYPE_MOBILE_USER = 0;
	private static final int TYPE_MOBILE_WEIBO_USER_PROFILE = 1;

	public WeiboFriendsAdapter(Context context, ImageLoader imageLoader,
			MobileSocialConnectApp app) {
		this.context = context;
		this.imageLoader = imageLoader;
		this.app = app;
		inflater = LayoutInflater.from(context);
		weiboUserProfiles = new ArrayList<MobileWeiboUserProfile>();
		mobileUserWithWeiboProfile = new ArrayList<MobileUserWithWeiboProfile>();
		followed = new HashSet<MobileUser>();
	}

	public void setUsers(List<MobileUserWithWeiboProfile> mobileUserWithWeiboProfile,
			List<MobileWeiboUserProfile> weiboUserProfiles) {
		this.mobileUserWithWeiboProfile = mobileUserWithWeiboProfile;
		this.weiboUserProfiles = weiboUserProfiles;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Empty lists give a count of 0; neither list may be null.
		return mobileUserWithWeiboProfile.size() + weiboUserProfiles.size();
	}

	@Override
	public Object getItem(int position) {
		int size = mobileUserWithWeiboProfile.size();
		// Example with 3 registered users and 2 other profiles: position 4 is at least 3, so it
		// maps to weiboUserProfiles.get(1).
		return position < size ? mobileUserWithWeiboProfile.get(position)
				: weiboUserProfiles.get(position - size);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		int size = mobileUserWithWeiboProfile.size();
		// Type values must stay below getViewTypeCount, so 0 and 1 with a count of 2.
		return position < size ? TYPE_MOBILE_USER
				: TYPE_MOBILE_WEIBO_USER_PROFILE;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A new view is inflated and bound here, while a recycled one is only rebound below. The
		// binding code is repeated in both branches, so a change must be made in both.
		if (view == null) {
			if (getItemViewType(position) == TYPE_MOBILE_USER) {
				view = inflater.inflate(R.layout.flat_user_list_item, parent,
						false);
				UserItem item = new UserItem(view);
				view.setTag(R.id.view_tag, item);
				
				MobileUserWithWeiboProfile mobileUserWithWeibo = (MobileUserWithWeiboProfile) getItem(position);
				// The description is formatted from the app's display name and the user's Weibo
				// screen name.
				item.display(
						imageLoader,
						mobileUserWithWeibo.getUser(),
						followed.contains(mobileUserWithWeibo.getUser()),
						context.getString(
								R.string.weibo_screenname,
										app.getDisplayName(),
										mobileUserWithWeibo.getWeiboProfile().getWeiboScreenName()));

			} else {
				view = inflater.inflate(R.layout.weibo_friends_list_item,
						parent, false);
				UnregisteredFriendItem item = new UnregisteredFriendItem(view);
				view.setTag(R.id.view_tag, item);
				// Rows without an account have no follow state, so only the profile is bound.
				item.dispay(imageLoader,
						(MobileWeiboUserProfile) getItem(position));

			}
		} else {
			// 0 is TYPE_MOBILE_USER. The list recycles only views of the same type, so the tag
			// cast matches the layout.
			if (0 == getItemViewType(position)) {
				UserItem item = (UserItem) view.getTag(R.id.view_tag);
				MobileUserWithWeiboProfile mobileUserWithWeibo = (MobileUserWithWeiboProfile) getItem(position);
				item.display(
						imageLoader,
						mobileUserWithWeibo.getUser(),
						followed.contains(mobileUserWithWeibo.getUser()),
						context.getString(
								R.string.weibo_screenname,
										app.getDisplayName(),
										mobileUserWithWeibo.getWeiboProfile().getWeiboScreenName()));
			} else {
				// a weibo normal user
				UnregisteredFriendItem item = (UnregisteredFriendItem) view
						.getTag(R.id.view_tag);
				item.dispay(imageLoader,
						(MobileWeiboUserProfile) getItem(position));
			}
		}
		return view;
	}
	
	public void updateFollowState(MobileUser mobileUser){
		// Toggle: the follow image changes on the redraw that follows. Matching uses MobileUser
		// equals and hashCode.
		if (followed.contains(mobileUser)) {
			followed.remove(mobileUser);
		} else {
			followed.add(mobileUser);
		}
		notifyDataSetChanged();
	}
}
