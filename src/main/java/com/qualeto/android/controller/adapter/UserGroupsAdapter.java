/*
 * An ArrayAdapter of top bar popup items for a group list. ArrayAdapter builds or recycles each
 * row from the given layout and sets its text. This class then applies the skin's text colour and
 * highlights the row at the checked position. The day and night highlight drawables are loaded
 * once, in the constructor.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.domain.TopBarPopupItem;
import com.qualeto.android.util.Utils;

public class UserGroupsAdapter extends ArrayAdapter<TopBarPopupItem> {
    private SkinMode skinMode;
    /**
     * Defaults to 0, so the first row is highlighted until another position is set. The setter
     * does not redraw, so callers must notify the adapter themselves.
     */
    private int checkedItemPosition;
    private Drawable userGroupListItemBg;
    private Drawable userGroupListItemBgNight;

    public UserGroupsAdapter(Context context, int textViewResourceId, SkinMode skinMode) {
        super(context, textViewResourceId);
        this.skinMode = skinMode;
        userGroupListItemBg = context.getResources().getDrawable(R.drawable.group_list_item_select_bg);
        userGroupListItemBgNight = context.getResources().getDrawable(R.drawable.group_list_item_select_bg_night);
    }

    public void setCheckedItemPosition(int checkedItemPosition) {
        this.checkedItemPosition = checkedItemPosition;
    }

    public int getCheckedItemPosition() {
        return checkedItemPosition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = super.getView(position, convertView, parent);
        // The title TextView is kept in the row's tag, so findViewById only runs the first time a
        // row view is built.
        TextView titleTextView = (TextView) convertView.getTag();
        if (titleTextView == null) {
            titleTextView = (TextView) convertView.findViewById(R.id.title);
            convertView.setTag(titleTextView);
        }
        Utils.updateTextColor(titleTextView, R.color.color_13, R.color.color_4, skinMode);
        if (position == checkedItemPosition) {
            // The skin given to the constructor picks which highlight drawable the checked row
            // gets.
            convertView.setBackgroundDrawable(skinMode == SkinMode.DAY ? userGroupListItemBg : userGroupListItemBgNight);
        } else {
            // Clears the highlight, so a recycled view that was the checked row does not keep it.
            convertView.setBackgroundDrawable(null);
        }
        return convertView;
    }
}
