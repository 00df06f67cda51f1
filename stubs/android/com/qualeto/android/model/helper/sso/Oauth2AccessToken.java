/*
 * Stand-in for the Weibo SDK's Oauth2AccessToken (no package registry serves the SDK), which the
 * app keeps beside SinaSSOHelper in this package and calls unqualified: the OAuth 2 access token
 * that the Weibo app returns from a single sign-on, read from the result's extras (access_token,
 * expires_in in seconds, refresh_token). Written from SinaSSOHelper's calls; only those members.
 */
package com.qualeto.android.model.helper.sso;

import android.os.Bundle;
import android.text.TextUtils;

class Oauth2AccessToken {
    private final String token;
    private final String refreshToken;
    private final long expiresTime;

    private Oauth2AccessToken(String token, String refreshToken, long expiresTime) {
        this.token = token;
        this.refreshToken = refreshToken;
        this.expiresTime = expiresTime;
    }

    /**
     * The token of a sign-on result, or null when it holds none.
     */
    static Oauth2AccessToken parseAccessToken(Bundle bundle) {
        if (bundle == null || TextUtils.isEmpty(bundle.getString("access_token"))) {
            return null;
        }
        long expiresIn;
        try {
            expiresIn = Long.parseLong(String.valueOf(bundle.get("expires_in")));
        } catch (NumberFormatException e) {
            expiresIn = 0;
        }
        return new Oauth2AccessToken(bundle.getString("access_token"), bundle.getString("refresh_token"),
                expiresIn <= 0 ? 0 : System.currentTimeMillis() + expiresIn * 1000);
    }

    String getToken() {
        return token;
    }

    String getRefreshToken() {
        return refreshToken;
    }

    /**
     * When the token expires, in milliseconds since the epoch; 0 when unknown.
     */
    long getExpiresTime() {
        return expiresTime;
    }

    /**
     * True while the token is there and has not expired.
     */
    boolean isSessionValid() {
        return !TextUtils.isEmpty(token) && expiresTime > System.currentTimeMillis();
    }
}
