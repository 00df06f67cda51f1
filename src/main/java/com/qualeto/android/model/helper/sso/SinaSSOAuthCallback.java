package com.qualeto.android.model.helper.sso;

import java.util.Map;

/**
 * What SinaSSOHelper reports at the end of a Sina single sign-on.
 */
public interface SinaSSOAuthCallback {

	/**
	 * The Weibo app signed the user in: accessToken, expire (milliseconds since the epoch) and
	 * refreshToken, ready to post to the server.
	 */
	void onSuccess(Map<String, Object> ssoParams);

	/**
	 * Single sign-on could not run (no Weibo app, or it gave no token) or the user cancelled it.
	 */
	void onCancel();

	void onError(String message);
}
