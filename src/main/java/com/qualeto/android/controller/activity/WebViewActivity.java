/*
 * Top-bar handling for BaseWebViewActivity. It shows the page title, swaps the progress bar and
 * the view-in-browser icon as loading starts and finishes, and finishes the activity on back.
 */
package com.qualeto.android.controller.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualeto.android.R;

import roboguice.inject.InjectView;

public class WebViewActivity extends BaseWebViewActivity {

	@InjectView(R.id.top_bar_title)
	private TextView titleView;
	@InjectView(R.id.progress_bar)
	private ProgressBar progressBar;
	@InjectView(R.id.broswer)
	private ImageView viewInBrowser;

	@Override
	protected void initTopBar(String title, String url) {
		titleView.setText(title);
	}

	@Override
	protected void onLoadStarted() {
		// While a page loads, only the progress bar shows; onLoadFinished reverses the swap.
		viewInBrowser.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onLoadFinished() {
		progressBar.setVisibility(View.GONE);
		viewInBrowser.setVisibility(View.VISIBLE);
	}

	public void clickOnBack(View view) {
		finish();
	}
}
