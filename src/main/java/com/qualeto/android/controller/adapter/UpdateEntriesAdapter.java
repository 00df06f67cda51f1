/*
 * Extends BaseUpdateEntriesAdapter by passing each row's view type and reused view to the shared
 * UpdateItemFactory, together with the screen name given at construction.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.View;

import com.qualeto.android.model.helper.ImageLoader;

public class UpdateEntriesAdapter extends BaseUpdateEntriesAdapter {
    private String screenName;

    public UpdateEntriesAdapter(Context context, ImageLoader imageLoader, String screenName) {
        super(context, imageLoader);
        this.screenName = screenName;
    }

    @Override
    protected UpdateItem createUpdateItem(int viewType, View convertView) {
        IUpdateItemFactory factory = UpdateItemFactory.getInstance();
        return factory.create(viewType, convertView, screenName);
    }
}
