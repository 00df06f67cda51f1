/*
 * Grid popup adapter that takes each cell from the base adapter and skins it for the current
 * theme. A single cell gets the single background; otherwise the first, last and middle cells get
 * the left, right and centre backgrounds, each with a day or night variant. The item text colour
 * follows the theme too.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.ThemeContext;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.util.SkinUtil;

import java.util.List;

public class GridPopupDialogAdapter extends PopupDialogAdapter<Integer> {

	public GridPopupDialogAdapter(Context context, List<Integer> list) {
		super(context, list, R.layout.grid_popup_item);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View child = super.getView(position, convertView, parent);
		// The adapter's context must implement ThemeContext, or this cast throws.
		ThemeMode themeMode = ((ThemeContext)getContext()).themeMode();
		boolean isDayMode = themeMode.isDayMode();
		int bgResId;
		// The single-item case is checked first, or a lone cell would get the left background;
		// with three items, positions 0, 1 and 2 get left, centre and right.
		if (getCount() == 1) {
			bgResId = isDayMode ? R.drawable.grid_popup_dialog_single_bg : R.drawable.grid_popup_dialog_single_bg_night;
		} else if (position == 0) {
			bgResId = isDayMode ? R.drawable.grid_popup_dialog_left_bg : R.drawable.grid_popup_dialog_left_bg_night;
		} else if (position == getCount() - 1) {
			bgResId = isDayMode ? R.drawable.grid_popup_dialog_right_bg : R.drawable.grid_popup_dialog_right_bg_night;
		} else {
			bgResId = isDayMode ? R.drawable.grid_popup_dialog_center_bg : R.drawable.grid_popup_dialog_center_bg_night;
		}
		SkinUtil.updateViewBackgroundResource(child, bgResId);
		TextView mItemText = (TextView) child.findViewById(R.id.item_name);
		SkinUtil.updateTextColor(mItemText, R.color.grid_popup_item_text, R.color.grid_popup_item_text_night, ((ThemeContext)getContext()).themeMode());
		return child;
	}
	
	@Override
	protected String displayText(int position) {
		// Each item is a string resource id, resolved here to its text.
		return getContext().getString(getItem(position));
	}
}
