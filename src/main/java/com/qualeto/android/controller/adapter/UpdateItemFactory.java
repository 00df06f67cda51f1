/*
 * Hands out one lazily created factory that maps view types 0, 1 and 2 to the like, comment and
 * comment-like row types. The like row is built without the screen name, and the other two get it.
 * Any other view type throws.
 */
package com.qualeto.android.controller.adapter;

import android.view.View;

public class UpdateItemFactory implements IUpdateItemFactory {
    private static UpdateItemFactory factory;

    private UpdateItemFactory() {
    }

    public static IUpdateItemFactory getInstance() {
        // The instance is created on the first call, and every later call returns that same
        // instance.
        if (factory == null) {
            factory = new UpdateItemFactory();
        }
        return factory;
    }

    @Override
    public UpdateItem create(int viewType, View convertView, String screenName) {
        UpdateItem item;
        switch (viewType) {
            case 0:
                item = new LikeUpdateItem(convertView);
                break;
            case 1:
                item = new CommentUpdateItem(convertView, screenName);
                break;
            case 2:
                item = new CommentLikeUpdateItem(convertView, screenName);
                break;
            default:
                // View types outside 0–2 fail here, not later during binding.
                throw new RuntimeException("Invalid viewType: " + viewType);
        }
        return item;
    }

}
