/*
 * Bottom-anchored, full-width list popup menu for day or night skins. initPopupMenu builds the
 * list, takes the adapter from the subclass, applies night colors when needed and wires item
 * clicks. notifyDataSetChanged refreshes that adapter once it exists.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.PopupMenuAdapter;
import com.qualeto.android.model.domain.SkinMode;

import roboguice.event.EventManager;

public abstract class ListPopupMenu<T> extends BasePopupMenu<T> {

	private PopupMenuAdapter<T> adapter;

	public ListPopupMenu(Context context, SkinMode skinMode, EventManager eventManager) {
		super(context, skinMode, R.style.PopupMenuNightMode, R.style.PopupMenu,
				eventManager);
	}

	@Override
	protected void initPopupMenu() {
		setContentView(R.layout.dialog_menu_list);
		Window localWindow = getWindow();
		WindowManager.LayoutParams localLayoutParams = localWindow.getAttributes();
		localLayoutParams.gravity = Gravity.BOTTOM;
		localWindow.setAttributes(localLayoutParams);

		ListView listview = (ListView) findViewById(R.id.menu_list);
		adapter = createAdapter(getContext());

		// Night mode also tells the adapter its skin and sets a 1 px night divider and the
		// color_15 list background; day mode keeps the layout's defaults.
		if ((skinMode != null) && (skinMode == SkinMode.NIGHT)) {
			adapter.setSkinMode(skinMode);

			Resources res = getContext().getResources();
			listview.setDivider(new ColorDrawable(res.getColor(R.color.dialog_line_night)));
			listview.setDividerHeight(1);
			listview.setBackgroundColor(res.getColor(R.color.color_15));
		}

		listview.setAdapter(adapter);
		listview.setOnItemClickListener(getItemClickListener());
		listview.getLayoutParams().width = getContext().getResources()
				.getDisplayMetrics().widthPixels;
	}

	/**
	 * adapter is created only in initPopupMenu, which runs on the first show, so calls made
	 * earlier do nothing.
	 */
	protected void notifyDataSetChanged() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
