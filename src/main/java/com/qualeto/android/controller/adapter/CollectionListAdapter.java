/*
 * Adds a multi-select look to the item-info list. Positions present in the selection map get a
 * selected background on their content layout, and all others get the normal one, each in the
 * current day or night theme. The map is returned by reference, so callers change the selection
 * there and then call updateItemBackground or refresh the list. Every row's menu view is hidden.
 */
package com.qualeto.android.controller.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.qualeto.android.R;
import com.qualeto.android.controller.activity.ThemeContext;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.SkinUtil;

import java.util.HashMap;
import java.util.Map;

public class CollectionListAdapter extends ItemInfoListAdapter {

    /**
     * Selection is keyed by list position, with the item id as value, so it follows positions
     * rather than items.
     */
    private Map<Integer, String> seletedPositionToItemIds = new HashMap<Integer, String>();

    @SuppressLint("UseSparseArrays")
	public CollectionListAdapter(Context context, ImageLoader imageLoader) {
        super(context, imageLoader);
    }
    
    public Map<Integer, String> getSeletedPositionToItemIds() {
    	return seletedPositionToItemIds;
	}
    
    /**
     * Runs the parent's binding first, then overrides the menu visibility and background on the
     * returned view.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
    	View v = super.getView(position, view, parent);
    	v.findViewById(R.id.menu).setVisibility(View.GONE);
    	updateItemBackground(v, position);
    	return v;
    }
    
    /**
     * Both branches set a background so a recycled row never keeps the previous position's
     * selection state.
     */
    public void updateItemBackground(View view, int position) {
    	if (seletedPositionToItemIds.containsKey(position)) {
    		SkinUtil.updateViewBackgroundResource(view.findViewById(R.id.content_layout),
					R.drawable.round_corner_collection_item_single_bg_selected,
					R.drawable.round_corner_collection_item_single_bg_selected_night,
                    ((ThemeContext)view.getContext()).themeMode());
    	} else {
    		SkinUtil.updateViewBackgroundResource(view.findViewById(R.id.content_layout),
    				R.drawable.round_corner_item_single_bg,
    				R.drawable.round_corner_item_single_bg_night,
                    ((ThemeContext)view.getContext()).themeMode());
    	}
    }
}
