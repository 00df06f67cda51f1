/*
 * Binds a social app account through a POST under a progress dialog, picking the endpoint by login
 * state. Logged-in users post to tool/bindapp with the app's name as a query parameter, and others
 * post to login/bindapp with it as a path segment. The app is fixed at construction, and the
 * request map is supplied to execute.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public class SocialConnectAuthorizeTask extends ProgressAsyncTask<JsonNode> {
	@Inject
	protected HttpHelper httpHelper;
	private Map<String, Object> params;
	private MobileSocialConnectApp app;

	public SocialConnectAuthorizeTask(Context context, MobileSocialConnectApp app) {
		super(context);
		this.app = app;
	}

	@Override
	public JsonNode call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.putAll(params);
		httpParams.put("app", app);
		return httpHelper.post(userService.isLoggedIn() ? "tool/bindapp?app=" + app.name() : "login/bindapp/" + app.name(), params);
	}

	/**
	 * Stores the map by reference; it is posted when call runs on the background thread.
	 */
	public void execute(Map<String, Object> params) {
		this.params = params;
		execute();
	}
}
