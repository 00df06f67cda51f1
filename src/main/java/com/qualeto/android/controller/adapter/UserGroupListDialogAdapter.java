/*
 * Feeds a list view with one row per group in userGroups, showing the group name and a checkbox
 * that is ticked when groupsForUser contains that group. The child views of each row are looked up
 * once and kept in a UserGroupsItem stored as the row's tag, so recycled rows skip the lookups.
 * addAlreadyInGroups and removeAlreadyInGroups change the membership list in place and do not call
 * notifyDataSetChanged, so checkboxes follow the change only on the next redraw.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.model.domain.mobile.MobileUserGroup;

import java.util.List;

public class UserGroupListDialogAdapter extends BaseAdapter {
	private List<MobileUserGroup> userGroups;
	/**
	 * Membership list, held by reference: the caller's own list object, so the add and remove
	 * calls below also change it for the caller.
	 */
	private List<MobileUserGroup> groupsForUser;
	private LayoutInflater inflater;

	public UserGroupListDialogAdapter(Context context, List<MobileUserGroup> userGroups, List<MobileUserGroup> groupsForUser) {
		super();
		this.userGroups = userGroups;
		this.groupsForUser = groupsForUser;
		inflater = LayoutInflater.from(context);
	}

	public void addAlreadyInGroups(MobileUserGroup group){
		// No duplicate check is made; since remove takes out one occurrence, a group added twice
		// stays ticked after one removal.
		this.groupsForUser.add(group);
	}
	
	public void removeAlreadyInGroups(MobileUserGroup group){
		this.groupsForUser.remove(group);
	}
	
	@Override
	public int getCount() {
		return userGroups.size();
	}

	@Override
	public MobileUserGroup getItem(int position) {
		return userGroups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MobileUserGroup userGroup = userGroups.get(position);

		UserGroupsItem item = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.user_group_list_dialog_item,
					parent, false);
			item = new UserGroupsItem(convertView);
			convertView.setTag(item);
		} else {
			item = (UserGroupsItem) convertView.getTag();
		}
		String userGroupName = userGroup.getName();
		item.groupName.setText(userGroupName);
		// Membership is tested with MobileUserGroup.equals, so a different instance that is equal
		// to the group still ticks the box.
		item.groupCheck.setChecked(groupsForUser.isEmpty() ? false : groupsForUser.contains(userGroup));
		return convertView;
	}

	public static class UserGroupsItem {

		private TextView groupName;
		private CheckBox groupCheck;

		public UserGroupsItem(View view) {
			groupName = (TextView) view.findViewById(R.id.group_name);
			groupCheck = (CheckBox) view.findViewById(R.id.group_check);
		}

		public CheckBox getGroupCheck() {
			return groupCheck;
		}

	}

}
