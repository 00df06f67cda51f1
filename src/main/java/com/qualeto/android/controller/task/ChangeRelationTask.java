package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.HttpHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Follows a user, or stops following him when the login user follows him already; then the caller
 * updates its list in updateAdapter.
 */
public abstract class ChangeRelationTask extends QualetoAsyncTask<Void> {
	@Inject
	private HttpHelper httpHelper;

	private String userName;
	private boolean following;

	public ChangeRelationTask(Context context) {
		super(context);
	}

	@Override
	public Void call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("u", userName);
		httpHelper.post(following ? "user/follow/delete" : "user/follow/add", httpParams);
		return null;
	}

	@Override
	protected void onSuccess(Void t) throws Exception {
		updateAdapter();
	}

	/**
	 * Runs on the main thread once the server has changed the relation.
	 */
	protected abstract void updateAdapter();

	/**
	 * following is the current state: true unfollows the user, false follows him.
	 */
	public void execute(String userName, boolean following) {
		this.userName = userName;
		this.following = following;
		execute();
	}
}
