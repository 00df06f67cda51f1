/*
 * A popup menu adapter whose items are string resource ids, shown as grid cells. It picks each
 * cell's background by position: a single cell, the left end, the right end or a middle cell.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.qualeto.android.commons.R;
import com.qualeto.android.util.Utils;

import java.util.List;

public class GridPopupMenuAdapter extends PopupMenuAdapter<Integer> {
    public GridPopupMenuAdapter(Context context, List<Integer> menuResIds) {
        super(context, menuResIds, R.layout.menu_grid_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class inflates a new cell on every call, so setting the background here cannot
        // be undone by recycling.
        convertView = super.getView(position, convertView, parent);
        int bgRes;
        // A lone item gets the single background; e.g. with 3 items, positions 0, 1 and 2 get
        // left, center and right.
        if (getCount() == 1) {
            bgRes = R.drawable.grid_popup_menu_bg_single;
        } else if (position == 0) {
            bgRes = R.drawable.grid_popup_menu_bg_left;
        } else if (position == getCount() - 1) {
            bgRes = R.drawable.grid_popup_menu_bg_right;
        } else {
            bgRes = R.drawable.grid_popup_menu_bg_center;
        }
        Utils.updateViewBackgroundResource(convertView, bgRes);
        return convertView;
    }

    @Override
    protected String displayText(int pos) {
        return getContext().getString(getItem(pos));
    }
}
