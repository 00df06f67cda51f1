/*
 * Runs the account actions of an activity: email login, Sina Weibo SSO login, QQ login and
 * registration. Each action goes through AccountAuthenticationHandler. If the offline download
 * service is in the foreground, that handler first asks the user to confirm. It then stops the
 * service before the action runs. The optional LoginCallback fires after a successful email or
 * Sina login. The lazily built SinaSSOHelper is shared by loginBySina and onAuthorizeResult, so
 * the activity's result callback reaches the same helper that started authorization.
 */
package com.qualeto.android.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseRegistrationActivity;
import com.qualeto.android.controller.task.LoadAuthorizeUrlTask;
import com.qualeto.android.controller.task.LoginTask;
import com.qualeto.android.controller.task.WeiboOauthTask;
import com.qualeto.android.model.helper.ValidatorHelper;
import com.qualeto.android.model.helper.sso.SinaSSOAuthCallback;
import com.qualeto.android.model.helper.sso.SinaSSOHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.MessageDialog;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.Map;

import org.codehaus.jackson.JsonNode;

public class AccountHelper {

	private Activity activity;
	private ActivityService activityService;

	private LoginCallback loginCallback;
	private SinaSSOHelper ssoHelper;

	public AccountHelper(Activity activity, ActivityService activityService) {
		this.activity = activity;
		this.activityService = activityService;
	}

	/**
	 * Forwards an activity result into the SSO helper and creates that helper if no login has
	 * built it yet.
	 */
	public void onAuthorizeResult(int requestCode, int resultCode, Intent data) {
		getOrCreateSinaSSOHelper().onAuthorizeResult(requestCode, resultCode, data);
	}

	/**
	 * Validation runs inside doAuthentication, so the offline download service is stopped even
	 * when the input then fails validation.
	 */
	public void login(final String email, final String password) {
		new AccountAuthenticationHandler(activity) {
			@Override
			protected void doAuthentication() {
				super.doAuthentication();
				ValidatorHelper helper = new ValidatorHelper();
				helper.validate(ValidatorHelper.EMAIL_VALIDATOR, email).validate(
						ValidatorHelper.PASSWORD_VALIDATOR, password);
				// On invalid input only the first error is toasted and no LoginTask is started.
				if (helper.hasError()) {
					ContextToast.show(activity, helper.getFirstError(), Toast.LENGTH_SHORT);
				} else {
					new LoginTask(activity) {
						@Override
						protected void afterLogin() {
							// The callback runs before LoginTask's own afterLogin handling.
							if (loginCallback != null) {
								loginCallback.afterLogin();
							}
							super.afterLogin();
						};
					}.execute(email, password);
				}
			}
		}.performAuthentication();
	}

	public void setLoginCallback(LoginCallback loginCallback) {
		this.loginCallback = loginCallback;
	}

	/**
	 * Callbacks bound here capture the activity and the current loginCallback field, which is read
	 * when each callback fires and not when the helper is created.
	 */
	private SinaSSOHelper getOrCreateSinaSSOHelper() {
		if (ssoHelper == null) {
			ssoHelper = new SinaSSOHelper(activity, new SinaSSOAuthCallback() {
				public void onSuccess(Map<String, Object> ssoParams) {
					// Sends the SSO parameters to the "login/bindapp/SINA" endpoint. A JSON result
					// with a "user" node counts as a successful login.
					new WeiboOauthTask(activity, "login/bindapp/SINA") {
						@Override
						protected void onSuccess(JsonNode result) throws Exception {
							MobileUser loginUser = jacksonMapper.fromJson(result, MobileUser.class, "user");
							if (loginUser != null) {
								// The stored login info is built from the "user", "email" and
								// "cookie" fields of the result plus this device's id.
								UserService.LoginUserInfo loginUserInfo = new UserService.LoginUserInfo(loginUser, jacksonMapper.fromJson(
										result, String.class, "email"), jacksonMapper.fromJson(result, String.class,
										"cookie"), userService.getDeviceId());
								userService.updateUserInfo(loginUserInfo);
								// Temporary activities are cleared only after the new user info is
								// stored.
								activityService.removeTemporaryActivities();
								if (loginCallback != null) {
									loginCallback.afterLogin();
								}
							} else {
								// With no "user" node, the server's "msg" text is shown if
								// present; otherwise nothing is shown.
								String message = jacksonMapper.fromJson(result, String.class, "msg");
								if (message != null) {
									contextToast.show(message, Toast.LENGTH_SHORT);
								}
							}
						};

						@Override
						protected void processOwnException(Exception e) throws RuntimeException {
							contextToast.show(R.string.toast_login_weibo_failed, Toast.LENGTH_SHORT);
						};
					}.execute(ssoParams);
				}

				public void onCancel() {
					// A cancelled SSO falls back to the URL-based Sina authorization flow, the
					// same task the QQ login uses.
					new LoadAuthorizeUrlTask(activity, MobileSocialConnectApp.SINA).execute();
				};

				public void onError(String message) {
					ContextToast.show(activity, R.string.toast_login_weibo_failed, Toast.LENGTH_SHORT);
				}
			});
		}
		return ssoHelper;
	}

	public void loginBySina() {
		new AccountAuthenticationHandler(activity) {
			@Override
			protected void doAuthentication() {
				super.doAuthentication();
				getOrCreateSinaSSOHelper().authorize();
			}
		}.performAuthentication();
	}

	public void loginByQQ() {
		new AccountAuthenticationHandler(activity) {
			@Override
			protected void doAuthentication() {
				super.doAuthentication();
				new LoadAuthorizeUrlTask(activity, MobileSocialConnectApp.QQ).execute();
			}
		}.performAuthentication();
	}

	public void register() {
		new AccountAuthenticationHandler(activity) {
			@Override
			protected void doAuthentication() {
				super.doAuthentication();
				BaseRegistrationActivity.startFrom(activity, null);
			}
		}.performAuthentication();
	}

	/**
	 * Template for the account actions: performAuthentication decides whether to ask first, and
	 * subclasses override doAuthentication and must call super so the download service is stopped
	 * before their own work.
	 */
	private static abstract class AccountAuthenticationHandler {
		private Context context;

		public AccountAuthenticationHandler(Context context) {
			this.context = context;
		}

		public void performAuthentication() {
			// The service is matched by its class name string. If the user declines the dialog,
			// doAuthentication never runs.
			if (Utils.isServiceForeground(context, "com.qualeto.android.service.OfflineDownloadService")) {
				new MessageDialog.ConfirmDialogBuilder(context, R.string.offline_download_stop_notice) {
					@Override
					protected void onConfirm() {
						doAuthentication();
					}
				}.show();
			} else {
				doAuthentication();
			}
		}

		protected void doAuthentication() {
			context.stopService(Utils.createIntent(context, R.string.uri_offline_download_service_component, null));
		}
	}

	public interface LoginCallback {
		void afterLogin();
	}
}
