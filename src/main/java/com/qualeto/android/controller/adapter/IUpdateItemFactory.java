/*
 * Creates the UpdateItem for a view type from its inflated item view and the login screen name.
 */
package com.qualeto.android.controller.adapter;

import android.view.View;

public interface IUpdateItemFactory {
    UpdateItem create(int viewType, View itemView, String loginUserScreenName);
}
