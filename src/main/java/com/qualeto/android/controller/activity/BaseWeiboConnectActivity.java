/*
 * A base for weibo login screens that finish an OAuth sign-in. The app is chosen from tokenSecret:
 * SINA when it is null and QQ otherwise. On a successful AuthorizeTask, the logged-in user, cookie
 * and email are read from the JSON reply and stored through httpHelper and userService. The
 * activity then sets an app-specific result code and finishes. Subclasses supply only the top bar.
 */
package com.qualeto.android.controller.activity;

import android.os.Bundle;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.AuthorizeTask;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.UserService;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.Map;

import org.codehaus.jackson.JsonNode;

public abstract class BaseWeiboConnectActivity extends WebViewOAuthActivity {
    @Inject
    private ActivityService activityService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered with true here, while AddFriendActivity registers with false.
        activityService.add(this, true);
    }

    @Override
    protected void startAuthorize(Map<String, Object> mAccessParams) {
        final MobileSocialConnectApp app = tokenSecret == null ? MobileSocialConnectApp.SINA : MobileSocialConnectApp.QQ;
        new AuthorizeTask(this, app) {
            @Override
            protected void onSuccess(JsonNode result) throws Exception {
                MobileUser loginUser = BaseWeiboConnectActivity.this.jacksonMapper.fromJson(result, MobileUser.class, "user");
                // A reply without a "user" entry does nothing, and the screen stays open.
                if (loginUser != null) {
                    String cookie = BaseWeiboConnectActivity.this.jacksonMapper.fromJson(result, String.class, "cookie");
                    httpHelper.setCookie(cookie);
                    UserService.LoginUserInfo info = new UserService.LoginUserInfo(loginUser, BaseWeiboConnectActivity.this.jacksonMapper.fromJson(result, String.class, "email"), cookie, userService.getDeviceId());
                    // The result code tells the caller which app completed the login, using the
                    // same tokenSecret test that picked the app.
                    BaseWeiboConnectActivity.this.setResult(BaseWeiboConnectActivity.this.tokenSecret == null ? R.id.result_code_sina_oauth : R.id.result_code_qq_oauth);
                    userService.updateUserInfo(info);
                    BaseWeiboConnectActivity.this.finish();
                }
            }
        }.execute(mAccessParams);
    }
}
