/*
 * A weibo login screen that reuses the inherited OAuth login flow and only sets its own top bar
 * title.
 */
package com.qualeto.android.controller.activity;

import android.widget.TextView;

import com.qualeto.android.R;

import roboguice.inject.InjectView;

public class WeiboConnectActivity extends BaseWeiboConnectActivity {
    @InjectView(R.id.top_bar_title)
    private TextView titleView;

    @Override
    protected void initTopBar() {
        titleView.setText(R.string.title_weibo_connect);
    }
}
