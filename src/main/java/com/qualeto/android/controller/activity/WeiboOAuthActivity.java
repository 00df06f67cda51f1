/*
 * Completes an OAuth binding for SINA or QQ without logging in. The app is SINA when tokenSecret
 * is null and QQ otherwise, and the progress bar is hidden from the start. If the AuthorizeTask
 * reply has no "error" field, the screen sets that app's result code and finishes. Otherwise it
 * shows the error text in a long toast and stays open so the user can try again.
 */
package com.qualeto.android.controller.activity;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.qualeto.android.R;
import com.qualeto.android.controller.task.AuthorizeTask;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;

import java.util.Map;

import org.codehaus.jackson.JsonNode;

import roboguice.inject.InjectView;

public class WeiboOAuthActivity extends WebViewOAuthActivity {
    @InjectView(R.id.top_bar_title)
    private TextView titleView;
    @InjectView(R.id.progress_bar)
    private ProgressBar progressBar;

    @Override
    protected void initTopBar() {
        titleView.setText(R.string.title_weibo_connect);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void startAuthorize(Map<String, Object> mAccessParams) {
        final MobileSocialConnectApp app = tokenSecret == null ? MobileSocialConnectApp.SINA : MobileSocialConnectApp.QQ;
        new AuthorizeTask(this, app) {
            @Override
            protected void onSuccess(JsonNode result) throws Exception {
                String errorMsg = WeiboOAuthActivity.this.jacksonMapper.fromJson(result, String.class, "error");
                // Success is judged only by the absence of an "error" entry in the reply. No other
                // field is read.
                if (errorMsg == null) {
                    WeiboOAuthActivity.this.setResult(WeiboOAuthActivity.this.tokenSecret == null ? R.id.result_code_sina_oauth : R.id.result_code_qq_oauth);
                    WeiboOAuthActivity.this.finish();
                } else {
                    contextToast.show(errorMsg, Toast.LENGTH_LONG);
                }
            }
        }.execute(mAccessParams);
    }
}
