/*
 * Shows recommended apps in a pull-to-refresh list and opens a chosen app's link in a browser.
 * onCreate fills in the title, attaches an adapter that gets the injected image loader, and starts
 * one load task that both the first load and each refresh use. The task is handed the list and the
 * adapter so it can fill them in.
 */
package com.qualeto.android.controller.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.controller.adapter.RecommendedAppsAdapter;
import com.qualeto.android.controller.task.LoadRecommendedAppsTask;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.view.TopBar;
import com.qualeto.android.view.XListView;

import roboguice.inject.InjectView;

public class RecommendedAppsActivity extends FlingGestureRoboActivity {

	@Inject
	private TopBar topBar;
	@Inject
	private ImageLoader imageLoader;
	@InjectView(R.id.container)
	private RelativeLayout container;
	@InjectView(R.id.list_view)
	private XListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xlist);
		topBar.setTitle(R.string.recommend_apps);

		RecommendedAppsAdapter adapter = new RecommendedAppsAdapter(this,
				imageLoader);
		listView.setAdapter(adapter);

		// This one instance is shared by the initial load below and the refresh listener, which
		// receive false and true respectively.
		final LoadRecommendedAppsTask loadRecommendedAppsTask = new LoadRecommendedAppsTask(
				this, listView, adapter);
		listView.setOnRefreshListener(new XListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				loadRecommendedAppsTask.execute(true);
			}
		});
		// The list is a single fetch with no paging, so load-more is turned off before the first
		// load begins.
		listView.enableLoadMore(false);
		listView.showLoadingState();
		loadRecommendedAppsTask.execute(false);
	}

	@Override
	protected int getNightTheme() {
		return R.style.RecommendedAppsActivityNight;
	}

	/**
	 * The button's tag must hold the link as a String, or the cast throws ClassCastException.
	 */
	public void clickOnDownloadApp(View view) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse((String) view.getTag()));
		startActivity(browserIntent);
	}
}
