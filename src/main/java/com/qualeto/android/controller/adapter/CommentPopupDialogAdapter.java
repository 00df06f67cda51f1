/*
 * Popup dialog adapter whose items are string resource ids; each cell of grid_popup_item shows the
 * resolved string.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;

import com.qualeto.android.R;

import java.util.List;

/**
 * 评论弹窗对应的Adapter
 */
public class CommentPopupDialogAdapter extends PopupDialogAdapter<Integer> {

    public CommentPopupDialogAdapter(Context context, List<Integer> list) {
        super(context, list, R.layout.grid_popup_item);
    }

    @Override
    protected String displayText(int position) {
        return getContext().getString(getItem(position));
    }
}
