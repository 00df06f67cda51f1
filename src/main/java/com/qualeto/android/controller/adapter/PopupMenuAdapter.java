/*
 * The shared base for popup menu ArrayAdapters. Subclasses only supply the text for each position.
 * getView inflates the layout given to the constructor, sets that text, and tags the name view
 * with the item itself. When the night skin is set, it also swaps in the night background and text
 * colour.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.SkinMode;

import java.util.List;

public abstract class PopupMenuAdapter<T> extends ArrayAdapter<T> {
    private LayoutInflater mInflater;
    private SkinMode skinMode;

    private int layoutResId;

    public PopupMenuAdapter(Context context, List<T> objects, int layoutResId) {
        // Passes 0 as the row layout because getView is overridden and never uses ArrayAdapter's
        // own layout.
        super(context, 0, objects);
        mInflater = LayoutInflater.from(context);
        this.layoutResId = layoutResId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a new view on each call and ignores convertView, so a view never carries night
        // styling from an earlier call. Day mode relies on the layout's own defaults.
        convertView = mInflater.inflate(layoutResId, null);
        TextView menuItemName = (TextView) convertView.findViewById(R.id.menu_item_name);
        menuItemName.setText(displayText(position));
        // The tag holds the item itself, e.g. the string resource id, so the view can be traced
        // back to its menu entry.
        menuItemName.setTag(getItem(position));
        if (skinMode == SkinMode.NIGHT) {
            Resources resources = menuItemName.getResources();
            menuItemName.setBackgroundDrawable(resources.getDrawable(R.drawable.menu_list_item_bg_night));
            menuItemName.setTextColor(resources.getColor(R.color.color_12));
        }
        return convertView;
    }

    protected abstract String displayText(int pos);

    /**
     * Only changes views built after this call; it does not notify the adapter, so rows already
     * shown keep their old look.
     */
    public void setSkinMode(SkinMode skinMode) {
        this.skinMode = skinMode;
    }
}
