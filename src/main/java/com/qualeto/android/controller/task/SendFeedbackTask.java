/*
 * Sends the user's feedback text to the "feedback" endpoint while a progress indicator shows.
 * Success shows a toast and finishes the activity, and failure shows a different toast.
 */
package com.qualeto.android.controller.task;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.util.Patterns;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.HttpHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class SendFeedbackTask extends ProgressAsyncTask<Void> {

	@Inject
	private HttpHelper httpHelper;

	private String description;

	public SendFeedbackTask(Activity context) {
		super(context);
	}

	@Override
	public Void call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		// try get email for non-login user
		if (!userService.isLoggedIn()) {
			// Anonymous users get the first account name that matches the e-mail pattern attached
			// as "email"; when no account matches, no email is sent.
			Pattern emailPattern = Patterns.EMAIL_ADDRESS;
			Account[] accounts = AccountManager.get(context).getAccounts();
			for (Account account : accounts) {
				if (emailPattern.matcher(account.name).matches()) {
					httpParams.put("email", account.name);
					break;
				}
			}
		}
		httpParams.put("description", description);
		httpHelper.post("feedback", httpParams);
		return null;
	}

	@Override
	protected void onSuccess(Void t) throws Exception {
		contextToast.show(R.string.toast_feedback_success, 0);
		((Activity) context).finish();
	}

	@Override
	protected void processOwnException(Exception e) throws RuntimeException {
		contextToast.show(R.string.toast_feedback_failed, 0);
	}

	/**
	 * Entry point that stores description before the base execute runs call; calling the plain
	 * execute instead leaves description unset.
	 */
	public void execute(String description) {
		this.description = description;
		execute();
	}
}
