/*
 * Binds the user's account to Sina or QQ Weibo, or reacts to an existing binding. A click on an
 * already-bound service calls afterBound. Otherwise, Sina first tries SSO through SinaSSOHelper
 * and falls back to web authorization through LoadAuthorizeUrlTask on cancel, while QQ goes
 * straight to web authorization. The owning activity must forward onActivityResult here, and a new
 * binding ends in onBound. Subclasses decide what both callbacks do.
 */
package com.qualeto.android.controller;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.LoadAuthorizeUrlTask;
import com.qualeto.android.controller.task.WeiboOauthTask;
import com.qualeto.android.model.helper.sso.SinaSSOAuthCallback;
import com.qualeto.android.model.helper.sso.SinaSSOHelper;
import com.qualeto.android.util.ContextToast;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;

import java.util.Map;

import org.codehaus.jackson.JsonNode;

public abstract class WeiboBindingHandler {
    protected Activity activity;
    private SinaSSOHelper ssoHelper;

    public WeiboBindingHandler(Activity activity) {
        this.activity = activity;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes are compared against the resource ids truncated to short, so the launching
        // side must pass the same truncated values.
        if (requestCode == (short)R.id.request_code_weibo_web_view_binding_activity) {
            // The web view reports which service it bound through the result code. Any other
            // result code is ignored.
            if (resultCode == R.id.result_code_sina_oauth) {
                onBound(MobileSocialConnectApp.SINA);
            } else if (resultCode == R.id.result_code_qq_oauth) {
                onBound(MobileSocialConnectApp.QQ);
            }
        } else if (requestCode == (short)R.id.request_code_sina_sso) {
            // This relies on clickOnSinaWeibo having created ssoHelper before the SSO activity
            // returned.
            ssoHelper.onAuthorizeResult(requestCode, resultCode, data);
        }
    }

    public void clickOnSinaWeibo(boolean isBound) {
        if (isBound) {
            afterBound(MobileSocialConnectApp.SINA);
        } else {
            // Each unbound click replaces the previous helper, so only the latest SSO attempt
            // receives results.
            ssoHelper = new SinaSSOHelper(activity, new SinaSSOAuthCallback() {
                @Override
                public void onSuccess(Map<String, Object> ssoParams) {
                    //进行授权
                    new WeiboOauthTask(activity, "tool/sso?app=SINA") {
                        @Override
                        protected void onSuccess(JsonNode result) throws Exception {
                            // A missing "error" field in the server reply means the binding
                            // succeeded, and any message is shown to the user.
                            String errorMsg = jacksonMapper.fromJson(result, String.class, "error");
                            if (errorMsg == null) {
                                onBound(MobileSocialConnectApp.SINA);
                            } else {
                                ContextToast.show(activity, errorMsg, Toast.LENGTH_LONG);
                            }
                        }
                    }.execute(ssoParams);
                }

                @Override
                public void onCancel() {
                    // Cancelling SSO falls back to the web authorization flow.
                    new LoadAuthorizeUrlTask(activity, MobileSocialConnectApp.SINA).execute();
                }

                @Override
                public void onError(String message) {
                    // An SSO error only shows a toast; unlike cancel, it does not fall back to the
                    // web flow.
                    ContextToast.show(activity, R.string.toast_login_weibo_failed, Toast.LENGTH_SHORT);
                }
            });
            ssoHelper.authorize();
        }
    }

    public void clickOnQQWeibo(boolean isBound) {
        if (isBound) {
            afterBound(MobileSocialConnectApp.QQ);
        } else {
            new LoadAuthorizeUrlTask(activity, MobileSocialConnectApp.QQ).execute();
        }
    }

    protected abstract void afterBound(MobileSocialConnectApp app);

    protected abstract void onBound(MobileSocialConnectApp app);
}
