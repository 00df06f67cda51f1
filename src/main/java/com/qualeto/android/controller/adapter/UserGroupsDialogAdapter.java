/*
 * Backs a dialog list that shows every group in userGroups with a checkbox ticked when that group
 * also appears in groupsForUser. getView reuses rows through a UserGroupsItem holder kept in the
 * row's tag. The add and remove methods change the membership list that later getView calls read.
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

/**
 * 关注用户的dialog适配器
 * 
 */
public class UserGroupsDialogAdapter extends BaseAdapter {
	/**
	 * Rows shown, in order; every position indexes straight into this list.
	 */
	private List<MobileUserGroup> userGroups;
	/**
	 * Held by reference, so this is the caller's own list and edits from either side are shared;
	 * membership is tested with contains, which relies on MobileUserGroup.equals.
	 */
	private List<MobileUserGroup> groupsForUser;
	private LayoutInflater layoutInflater;

	public UserGroupsDialogAdapter(Context context, List<MobileUserGroup> userGroups,
			List<MobileUserGroup> groupsForUser) {
		this.userGroups = userGroups;
		this.groupsForUser = groupsForUser;
		layoutInflater = LayoutInflater.from(context);
	}

	/**
	 * Duplicates are not checked, and the checkbox only changes on the next getView, for example
	 * after notifyDataSetChanged.
	 */
	public void addAlreadyInGroups(MobileUserGroup group) {
		groupsForUser.add(group);
	}

	public void removeAlreadyInGroups(MobileUserGroup group) {
		groupsForUser.remove(group);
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
		UserGroupsItem item;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.user_group_dialog_item, parent, false);
			item = new UserGroupsItem(convertView);
			convertView.setTag(item);
		} else {
			item = (UserGroupsItem) convertView.getTag();
		}
		String userGroupName = userGroup.getName();

		item.groupName.setText(userGroupName);
		// An empty list short-cuts to unchecked; otherwise each row is ticked when its group
		// equals one held in groupsForUser.
		item.groupCheck.setChecked(!groupsForUser.isEmpty() ? groupsForUser.contains(userGroup)
				: false);
		return convertView;
	}

	/**
	 * Row holder stored as the view tag, so recycled rows skip the findViewById lookups.
	 */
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
