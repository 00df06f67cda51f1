/*
 * Asks the server for an authorization URL for a social-connect app and opens a web-view screen
 * with it. call() sends the app as a parameter to one of two paths chosen by login state.
 * onSuccess packs authUrl, plus ts for QQ, into a Bundle, and afterAuthorize starts the binding
 * screen for a logged-in user or the login screen otherwise, both for a result. userService and
 * contextToast come from the parent class.
 */
package com.qualeto.android.controller.task;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public class LoadAuthorizeUrlTask extends ProgressAsyncTask<JsonNode>{
	
	@Inject
	private HttpHelper httpHelper;
	@Inject
	private JacksonMapper jacksonMapper;
	
	private final MobileSocialConnectApp app;

	public LoadAuthorizeUrlTask(Context context, MobileSocialConnectApp app) {
		 super(context);
		 this.app=app;
	}

	@Override
	public JsonNode call() throws Exception {
		final Map<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("app", app);
        // Logged-in users go to the binding path, others to the registration path.
        return httpHelper.get(userService.isLoggedIn() ? "tool/authapp" :"reg/authapp", httpParams);
	}

	@Override
	protected void onSuccess(JsonNode result) throws Exception {
        Bundle bundle = new Bundle();
        // Only QQ gets the ts value added to the bundle.
        if (app == MobileSocialConnectApp.QQ) {
            bundle.putString("ts", jacksonMapper.fromJson(result, String.class, "ts"));
        }
        String auth =jacksonMapper.fromJson(result, String.class, "authUrl");
        // With no authUrl there is nothing to open, so a failure toast is shown.
        if(auth!=null){
            bundle.putString("authUrl", auth);
            afterAuthorize(bundle);
        }else{
            contextToast.show(R.string.toast_reg_url_failed, Toast.LENGTH_SHORT);
        }
	}
	
	/**
	 * Login state is checked again here rather than reused from call(); the cast needs an Activity
	 * context, and the request codes are resource ids cast to short.
	 */
	private void afterAuthorize(Bundle bundle) {
        if(userService.isLoggedIn())
            Utils.startActivityForResult((Activity) context, R.string.uri_weibo_web_view_binding_component, bundle,(short) R.id.request_code_weibo_web_view_binding_activity);
        else
            Utils.startActivityForResult((Activity) context, R.string.uri_weibo_web_view_login_component, bundle, (short) R.id.request_code_weibo_web_view_login_activity);
    }
}
