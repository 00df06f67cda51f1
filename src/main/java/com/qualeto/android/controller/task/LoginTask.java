/*
 * Logs a user in by posting email and password to login, showing a progress dialog with the login
 * text. execute(String, String) stores the credentials before the inherited execute starts the
 * background call. On success the loginUser in the response decides the path: if it is missing, a
 * failure toast is shown; a legacy user is sent to registration; any other user has the cookie and
 * profile stored before afterLogin runs. Cookie suppression on the helper is switched on inside
 * call and switched off again in onFinally.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseRegistrationActivity;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.UserService;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public class LoginTask extends ProgressAsyncTask<JsonNode> {
	@Inject
	private HttpHelper httpHelper;
	@Inject
	protected JacksonMapper jacksonMapper;
	@Inject
	private ActivityService activityService;

	private String email;
	private String password;

	public LoginTask(Context context) {
		super(context, R.string.progressing_text_login);
	}

	@Override
	public JsonNode call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("email", email);
		httpParams.put("password", password);
		// The login is sent without an existing cookie, and the flag stays set until onFinally
		// clears it, so that reset has to run on failure as well.
		httpHelper.setNoCookie(true);
		return httpHelper.post("login", httpParams);
	}

	@Override
	protected void onSuccess(JsonNode result) throws Exception {
		MobileUser loginUser = jacksonMapper.fromJson(result, MobileUser.class, "loginUser");

		// login failed
		if (loginUser == null) {
			contextToast.show(R.string.login_error, Toast.LENGTH_SHORT);
		}
		// successfully login
		else {
			// The new cookie is installed on the helper before the legacy check, so the
			// registration flow also runs with it.
			String cookie = jacksonMapper.fromJson(result, String.class, "cookie");
			httpHelper.setCookie(cookie);
			String email = jacksonMapper.fromJson(result, String.class, "email");

			// legacy user, go to registration
			if (loginUser.isLegacy()) {
				BaseRegistrationActivity.startFrom(context, email);
			} else {
				// Bundles the user, the email, the cookie and the device id from userService into
				// one record before it is stored.
				userService.updateUserInfo(new UserService.LoginUserInfo(loginUser, email, cookie, userService.getDeviceId()));
				afterLogin();
			}
		}
	}

	@Override
	protected void processOwnException(Exception ex) throws RuntimeException {
		// Shows the exception's own message to the user rather than a fixed string.
		contextToast.show(ex.getMessage(), Toast.LENGTH_SHORT);
	}

	public void execute(String email, String password) {
		this.email = email;
		this.password = password;
		execute();
	}

	@Override
	protected void onFinally() throws RuntimeException {
		httpHelper.setNoCookie(false);
		// super.onFinally dismisses the progress dialog, so this call keeps the dialog from
		// staying up.
		super.onFinally();
	}

	/**
	 * Runs only after a non-legacy login succeeds; it is protected so subclasses can add steps
	 * while keeping the temporary-activity cleanup.
	 */
	protected void afterLogin() {
		activityService.removeTemporaryActivities();
	}
}
