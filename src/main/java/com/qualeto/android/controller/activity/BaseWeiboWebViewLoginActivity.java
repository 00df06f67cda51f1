/*
 * Runs server-side authorization for a web-view OAuth login and, when the reply contains a user,
 * signs that user in and closes the screen. A null tokenSecret selects SINA, and any other value
 * selects QQ; the same test picks the result code.
 */
package com.qualeto.android.controller.activity;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.SocialConnectAuthorizeTask;
import com.qualeto.android.model.service.UserService;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.Map;

import org.codehaus.jackson.JsonNode;

public abstract class BaseWeiboWebViewLoginActivity extends WebViewOAuthActivity {
    @Override
    protected void startAuthorize(Map<String, Object> mAccessParams) {
        MobileSocialConnectApp socialApp = tokenSecret == null ? MobileSocialConnectApp.SINA
                : MobileSocialConnectApp.QQ;
        new SocialConnectAuthorizeTask(this, socialApp) {
            @Override
            protected void onSuccess(JsonNode result) throws Exception {
                // When the reply has no "user" node, nothing else happens and the activity stays
                // open.
                MobileUser loginUser = BaseWeiboWebViewLoginActivity.this.jacksonMapper.fromJson(result,
                        MobileUser.class, "user");
                if (loginUser != null) {
                    String cookie = BaseWeiboWebViewLoginActivity.this.jacksonMapper.fromJson(result, String.class,
                            "cookie");
                    UserService.LoginUserInfo info = new UserService.LoginUserInfo(loginUser,
                            BaseWeiboWebViewLoginActivity.this.jacksonMapper.fromJson(result, String.class, "email"),
                            cookie, userService.getDeviceId());
                    // The result code is set before finish so that the calling activity receives
                    // it.
                    BaseWeiboWebViewLoginActivity.this.setResult(tokenSecret == null ? R.id.result_code_sina_oauth
                            : R.id.result_code_qq_oauth);
                    userService.updateUserInfo(info);
                    BaseWeiboWebViewLoginActivity.this.finish();
                }
            }
        }.execute(mAccessParams);
    }

}
