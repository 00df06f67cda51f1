/*
 * Handles text shared from other apps by showing a share-from-app choice list. When an item is
 * picked, it takes the subject as the title and the last web URL found in the shared text. If
 * either is missing, it shows a toast. An unauthenticated user is sent to AccountCreationActivity
 * with the choice, title and URL. An authenticated user gets ShareFromAppTask, except for position
 * 2. Every dismissal of the dialog finishes the activity.
 */
package com.qualeto.android.controller.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.controller.adapter.ListPopupDialogAdapter;
import com.qualeto.android.controller.adapter.PopupDialogAdapter;
import com.qualeto.android.controller.task.ShareFromAppTask;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.view.ListPopupDialog;

import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;

import roboguice.event.EventManager;

public class ExternalShareActivity extends TrackedRoboActivity implements ThemeContext {
	public static final int SHARE_BY_LIKE = 0;
	public static final int SHARE_BY_COLLECT = 1;

	@Inject
	private EventManager eventManager;
	@Inject
	private PreferencesHelper prefHelper;
	@Inject
	private UserService userService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListPopupDialog<String> dialog = new ListPopupDialog<String>(this, eventManager) {

			@Override
			protected PopupDialogAdapter<String> createAdapter() {
				return new ListPopupDialogAdapter(getContext(), R.array.share_from_app);
			}

			@Override
			protected void onPopupItemClicked(View view, int position) {
				String url = null;
				String text = getIntent().getStringExtra(Intent.EXTRA_TEXT);
				if (!StringUtils.isEmpty(text)) {
					Matcher m = Patterns.WEB_URL.matcher(text);
					// The loop keeps the last match: text "see a.com and b.com" gives url "b.com".
					while (m.find()) {
						url = m.group();
					}
				}
				String title = getIntent().getStringExtra(Intent.EXTRA_SUBJECT);
				if (StringUtils.isEmpty(title) || StringUtils.isEmpty(url)) {
					ContextToast.show(getApplicationContext(), R.string.toast_article_not_available, 0);
					dismiss();
					return;
				}

				if (!userService.checkAuthentication()) {
					Intent intent = new Intent(getContext(), AccountCreationActivity.class);
					// The chosen position goes along as shareType.
					intent.putExtra("shareType", position);
					intent.putExtra("title", title);
					intent.putExtra("url", url);
					ExternalShareActivity.this.startActivity(intent);
				} else if (position != 2) {
					new ShareFromAppTask(getApplicationContext()).execute(position, title, url);
				}
				dismiss();
			}
		};
		// Ties the activity's life to the dialog, so each path through dismiss() ends the
		// activity.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		dialog.show();
	}

	@Override
	public ThemeMode themeMode() {
		return prefHelper.get(ThemeMode.class, R.id.current_theme, ThemeMode.DAY);
	}
}
