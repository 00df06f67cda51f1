/*
 * A themed list dialog of user groups whose item clicks are handed, with the adapter, to a
 * subclass through changeUserGroups. The adapter is built in the constructor from all groups and
 * the included groups, then attached in onCreate. The OK and cancel buttons both just dismiss the
 * dialog. The width is a fixed share of the screen width.
 */
package com.qualeto.android.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.controller.activity.ThemeContext;
import com.qualeto.android.controller.adapter.UserGroupListDialogAdapter;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.util.Constants;
import com.qualeto.model.domain.mobile.MobileUserGroup;

import java.util.List;

public abstract class UserGroupListDialog extends Dialog implements
		AdapterView.OnItemClickListener {
	private UserGroupListDialogAdapter adapter;

	public UserGroupListDialog(Context context, List<MobileUserGroup> groups,
			List<MobileUserGroup> inclGroups) {
		// The context must implement ThemeContext; only ThemeMode.DAY gets the day style and every
		// other mode gets the night style.
		super(context, ((ThemeContext) context).themeMode() == ThemeMode.DAY ? R.style.UserGroupListDialog
				: R.style.UserGroupListDialogNight);

		adapter = new UserGroupListDialogAdapter(getContext(), groups,
				inclGroups);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_group_list_dialog);

		Button okBtn = (Button) findViewById(R.id.ok);
		Button cancle = (Button) findViewById(R.id.cancel);
		okBtn.setText(R.string.confirm);
		cancle.setText(R.string.cancel);
		// One listener serves both buttons, so OK and cancel behave the same; any group changes
		// must already be applied by changeUserGroups when an item is clicked.
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		};
		okBtn.setOnClickListener(clickListener);
		cancle.setOnClickListener(clickListener);
		setCanceledOnTouchOutside(true);

		TextView groupTitle = (TextView) findViewById(R.id.title);
		ListView userGroupListView = (ListView) findViewById(R.id.selection_list);

		userGroupListView.setAdapter(adapter);

		groupTitle.setText(getContext().getResources().getString(
				R.string.user_group_dialog_title));
		userGroupListView.setOnItemClickListener(this);

		WindowManager.LayoutParams layoutparams = getWindow().getAttributes();
		// For example, a 1080 px wide screen and a ratio of 0.8 would give an 864 px dialog.
		layoutparams.width = (int) (getContext().getResources()
				.getDisplayMetrics().widthPixels * Constants.DIALOG_WIDTH_RATIO);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The adapter is passed along so the subclass can read and update the selection state it
		// holds.
		changeUserGroups(view, position, adapter);
	}

	public abstract void changeUserGroups(View view, int position,
			UserGroupListDialogAdapter adapter);

}
