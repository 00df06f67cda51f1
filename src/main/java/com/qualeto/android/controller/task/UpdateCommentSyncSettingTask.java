/*
 * Saves the comment-sync preference by posting a single sync flag to setting/sync/comment without
 * reading a reply. execute(boolean) stores the flag before starting, and the task has no progress
 * dialog or success handling of its own.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.HttpHelper;

import java.util.HashMap;
import java.util.Map;

public class UpdateCommentSyncSettingTask extends QualetoAsyncTask<Void> {
	@Inject
	private HttpHelper httpHelper;
	private boolean isSync;

	public UpdateCommentSyncSettingTask(Context context) {
		super(context);
	}

	@Override
	public Void call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("sync", isSync);
		httpHelper.postNoResponse("setting/sync/comment", httpParams);
		return null;
	}

	public void execute(boolean isSync) {
		this.isSync = isSync;
		execute();
	}
}
