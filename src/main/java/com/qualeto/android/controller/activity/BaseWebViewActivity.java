/*
 * Loads a web page in this screen and reports each page start and finish to the subclass through
 * onLoadStarted and onLoadFinished. The url and title come from the bundle Utils.getExtras returns
 * for the saved state and this screen. startFrom launches the screen with those two values, and
 * onSaveInstanceState writes them back, so a recreated screen loads the same starting page.
 * clickOnBroswer opens the page now shown in an external browser. On destroy the WebView is taken
 * out of its container before it is destroyed.
 */
package com.qualeto.android.controller.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qualeto.android.commons.R;
import com.qualeto.android.util.AppConstants;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Utils;

/**
 * Shows a web page inside the app: the page and the pages its links lead to load in this screen.
 * Subclasses show the title and follow the loading.
 */
public abstract class BaseWebViewActivity extends FlingGestureRoboActivity {

	private String url;
	private String title;
	private WebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = Utils.getExtras(savedInstanceState, this);
		url = extras.getString(AppConstants.EXTRA_URL);
		title = extras.getString(AppConstants.EXTRA_TITLE);

		setContentView(R.layout.activity_web_view);
		webView = (WebView) findViewById(R.id.web_view);
		// The subclass gets the title and starting url before any page starts loading.
		initTopBar(title, url);

		webView.getSettings().setJavaScriptEnabled(true);
		// With a WebViewClient set, followed links load inside this WebView instead of leaving the
		// app, and each page start and finish reaches the subclass hooks.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				onLoadStarted();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				onLoadFinished();
			}
		});
		webView.loadUrl(url);
	}

	@Override
	protected int getNightTheme() {
		return R.style.WebViewActivityNight;
	}

	protected abstract void initTopBar(String title, String url);

	protected abstract void onLoadStarted();

	protected abstract void onLoadFinished();

	/**
	 * Opens the page shown in a browser.
	 */
	public void clickOnBroswer(View view) {
		String current = webView.getUrl();
		// getUrl is null until a page has loaded, so the starting url is used then.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(current != null ? current : url));
		// When no app handles ACTION_VIEW, startActivity would throw, so a toast is shown instead.
		if (Utils.isIntentAvailable(this, intent)) {
			startActivity(intent);
		} else {
			ContextToast.show(this, R.string.no_browser_installed, 0);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the starting url and title are kept, so a recreated screen starts over from the
		// first page, not the page navigated to.
		outState.putString(AppConstants.EXTRA_URL, url);
		outState.putString(AppConstants.EXTRA_TITLE, title);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		((ViewGroup) findViewById(R.id.container)).removeView(webView);
		// The WebView has already left its container, so no parent still holds it once it is
		// destroyed.
		webView.destroy();
		super.onDestroy();
	}

	public static void startFrom(Context context, String url, String title) {
		Bundle bundle = new Bundle();
		bundle.putString(AppConstants.EXTRA_URL, url);
		bundle.putString(AppConstants.EXTRA_TITLE, title);
		Utils.startActivity(context, R.string.uri_web_view_component, bundle);
	}
}
