/*
 * Sets the Weibo connect title for an OAuth web view and hides its progress bar. Once OAuth
 * parameters arrive, it runs a SocialConnectAuthorizeTask. If the reply has no error, it finishes
 * with a result code for Sina or QQ; otherwise it shows the error.
 */
package com.qualeto.android.controller.activity;

import android.view.View;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.controller.task.SocialConnectAuthorizeTask;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;

import java.util.Map;

import org.codehaus.jackson.JsonNode;

import roboguice.inject.InjectView;

public class WeiboWebViewBindingActivity extends WebViewOAuthActivity {
	@InjectView(R.id.top_bar_title)
	private TextView titleView;

	protected void initTopBar() {
		titleView.setText(R.string.title_weibo_connect);
		progressBar.setVisibility(View.GONE);
	}

	protected void startAuthorize(Map<String, Object> mAccessParams) {
		// A null tokenSecret selects SINA, and any other value selects QQ. The result code below
		// is chosen by the same rule.
		MobileSocialConnectApp socialApp = tokenSecret == null ? MobileSocialConnectApp.SINA
				: MobileSocialConnectApp.QQ;
		SocialConnectAuthorizeTask task = new SocialConnectAuthorizeTask(this, socialApp) {
			@Override
			protected void onSuccess(JsonNode result) throws Exception {
				final String errorMsg = jacksonMapper.fromJson(result,
						String.class, "error");
				// A reply without an "error" field counts as success. Otherwise the activity stays
				// open and shows the message.
				if (errorMsg == null) {
					setResult(tokenSecret == null ? R.id.result_code_sina_oauth
							: R.id.result_code_qq_oauth);
					finish();
				} else {
					contextToast.show(errorMsg, 1);
				}
			}
		};
		task.execute(mAccessParams);
	}
}
