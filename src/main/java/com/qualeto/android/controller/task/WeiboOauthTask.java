/*
 * Posts OAuth parameters to a url given by the caller, under a progress dialog, and returns the
 * JSON reply. The url is fixed per instance at construction. The parameter map is supplied to
 * execute and read when call runs on the background thread.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public class WeiboOauthTask extends ProgressAsyncTask<JsonNode> {
	@Inject
	private HttpHelper httpHelper;
	@Inject
	protected JacksonMapper jacksonMapper;

	private String url;
	private Map<String, Object> oauthParams;

	public WeiboOauthTask(Context context, String url) {
		super(context);
		this.url = url;
	}

	@Override
	public JsonNode call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.putAll(oauthParams);
		return httpHelper.post(url, oauthParams);
	}

	/**
	 * Stores the map by reference before starting, so changes made to it before call runs are sent
	 * too.
	 */
	public void execute(Map<String, Object> oauthParams) {
		this.oauthParams = oauthParams;
		execute();
	}
}
