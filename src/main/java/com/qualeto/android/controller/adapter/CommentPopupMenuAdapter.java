/*
 * A popup menu adapter whose items are string resource ids; each cell shows the resolved string in
 * the grid item layout.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;

import com.qualeto.android.R;

import java.util.List;

public class CommentPopupMenuAdapter extends PopupMenuAdapter<Integer> {

    public CommentPopupMenuAdapter(Context context, List<Integer> menuResIds) {
        super(context, menuResIds, R.layout.menu_grid_item);
    }

    @Override
    protected String displayText(int pos) {
        return getContext().getString(getItem(pos));
    }
}
