/*
 * Backs a popup list that shows the name of each TopBarPopupItem. Items accumulate through add,
 * and a current item is held separately for callers. getView treats the inflated layout's root
 * view as the row's only TextView.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.model.domain.TopBarPopupItem;

import java.util.ArrayList;
import java.util.List;

public class TopBarPopupItemAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Read and written only through its getter and setter; getView never reads it, so changing it
     * alters no row.
     */
    private TopBarPopupItem currentUpdateType;
    private List<TopBarPopupItem> types;

    public TopBarPopupItemAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        types = new ArrayList<TopBarPopupItem>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView titleView;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.top_bar_popup_list_item, null);
            // The layout's root must be a TextView or this cast throws. The view is stored as its
            // own tag.
            titleView = (TextView) convertView;
            convertView.setTag(titleView);
        } else {
            titleView = (TextView) convertView.getTag();
        }
        titleView.setText(getItem(position).getName());
        return convertView;
    }

    @Override
    public int getCount() {
        return types.size();
    }

    @Override
    public TopBarPopupItem getItem(int position) {
        return types.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public TopBarPopupItem getCurrentUpdateType() {
        return currentUpdateType;
    }

    public void setCurrentUpdateType(TopBarPopupItem currentUpdateType) {
        this.currentUpdateType = currentUpdateType;
    }

    /**
     * add does not notify the list, so an attached view shows new items only after something else
     * triggers a refresh.
     */
    public void add(TopBarPopupItem updateTypeItem) {
        types.add(updateTypeItem);
    }
}
