/*
 * Abstract base for OAuth sign-in in a WebView. It reads the authorization URL and the token
 * secret from extras or saved state, then loads the URL with JavaScript and cookies enabled. Each
 * page start passes its URL to authorize. Error markers finish the activity, while a "code" or an
 * "oauth_verifier" parameter is packed into a map and handed to the subclass's startAuthorize.
 * Subclasses also supply initTopBar. SSL errors cancel the load, and onDestroy detaches the
 * WebView before destroying it.
 */
package com.qualeto.android.controller.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

public abstract class WebViewOAuthActivity extends FlingGestureRoboActivity {
	/**
	 * These keys are used both for the launch extras and for saved state, so onCreate reads the
	 * same values after recreation.
	 */
	private static final String EXTRA_TOKEN_SECRET = "ts";
	private static final String EXTRA_AUTH_URL = "authUrl";

	private static final Logger logger = new Logger(WebViewOAuthActivity.class);

	private String url;
	protected String tokenSecret;

	private WebView webView;
	protected ProgressBar progressBar;

	@Inject
	protected JacksonMapper jacksonMapper;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = Utils.getExtras(savedInstanceState, this);
		url = bundle.getString(EXTRA_AUTH_URL);
		tokenSecret = bundle.getString(EXTRA_TOKEN_SECRET);

		setContentView(R.layout.activity_web_view);
		webView = (WebView) findViewById(R.id.web_view);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);

		initTopBar();

		CookieManager.getInstance().setAcceptCookie(true);
		webView.loadUrl(url);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.getSettings().setSavePassword(false);
		WebViewClient client = new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap icon) {
				// Each page start, redirects included, is checked by authorize, so the callback
				// URL is caught as soon as it begins loading.
				authorize(url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				logger.w("Cancel on ssl error: " + error.toString());
				// Any SSL error logs a warning and cancels the load rather than proceeding.
				handler.cancel();
			}
		};
		webView.setWebViewClient(client);
	}

	@Override
	protected int getNightTheme() {
		return R.style.WebViewActivityNight;
	}

	protected abstract void initTopBar();

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(EXTRA_AUTH_URL, url);
		outState.putString(EXTRA_TOKEN_SECRET, tokenSecret);
		super.onSaveInstanceState(outState);
	}

	protected abstract void startAuthorize(Map<String, Object> params);

	/**
	 * Matches on substrings that include the leading "&". For example, "...?state=x&code=abc"
	 * yields params {code: "abc"}, but a URL where code is the first query parameter matches
	 * nothing. Error markers are checked first, so an error redirect finishes the activity even if
	 * it also carries a code.
	 */
	public void authorize(String url) {
		Uri uri = Uri.parse(url);
		if (url.indexOf("&error_uri") != -1
				|| url.indexOf("&checkType=error") != -1) {
			finish();
		} else if (url.indexOf("&code") != -1) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("code", uri.getQueryParameter("code"));
			startAuthorize(params);

			// Stops the WebView from going on to load the callback page after the parameters have
			// been handed off.
			webView.stopLoading();
		} else if (url.indexOf("&oauth_verifier") != -1) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("oauth_token", uri.getQueryParameter("oauth_token"));
			params.put("oauth_verifier",
					uri.getQueryParameter("oauth_verifier"));
			// The token secret stored at launch is sent as "ts" along with the OAuth 1 token and
			// verifier.
			params.put("ts", tokenSecret);
			startAuthorize(params);

			webView.stopLoading();
		}
	}

	public void clickOnBack(View view) {
		finish();
	}

	@Override
	protected void onDestroy() {
		((ViewGroup) findViewById(R.id.container)).removeView(webView);
		webView.destroy();
		super.onDestroy();
	}
}
