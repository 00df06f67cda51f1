/*
 * Cover screen that decides where the app goes after launch. onCreate may send a launcher-shortcut
 * broadcast, reads the authenticated flag and, when it is false, starts AuthenticateTask. It then
 * runs CheckAppUpdateTask, which asks the server about updates for up to AWAIT_IN_MILLISECOND and
 * keeps the cover up for at least that long. The answer either forwards (to MainActivity when
 * unauthenticated, then finishes), shows an update dialog, or dismisses the cover. Pressing back
 * also dismisses, which logs out and cleans up an unauthenticated user before finishing.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.KeyEvent;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.controller.task.AuthenticateTask;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.ActionRecord;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.service.AppDownloadService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.MessageDialog;
import com.qualeto.model.domain.mobile.MobileAppUpdateInfo;
import com.qualeto.model.domain.mobile.MobileAppUpdateInfo.MobileVersionState;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.codehaus.jackson.type.TypeReference;

import roboguice.activity.event.OnDestroyEvent;
import roboguice.event.Observes;
import roboguice.inject.ContentView;
import roboguice.util.RoboAsyncTask;

@ContentView(R.layout.activity_cover)
public class CoverActivity extends TrackedRoboActivity implements ThemeContext {
	private static final String EXTRA_AUTHENTICATED = "authenticated";
	/**
	 * Used for two things, both measured from the start of CheckAppUpdateTask.call(): the longest
	 * wait for the update response, and the shortest time the cover stays visible.
	 */
	private static final int AWAIT_IN_MILLISECOND = 2000;

	@Inject
	private PreferencesHelper prefHelper;
	@Inject
	private UserService userService;
    @Inject
    private AuthenticateTask authenticateTask;

	/**
	 * Saved across recreation in onSaveInstanceState. When false, this activity starts
	 * authentication itself, opens MainActivity on forward, and logs the user out on dismiss.
	 */
	private boolean authenticated;
	private CheckAppUpdateTask checkAppUpdateTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The shortcut broadcast is sent only when ActionRecord reports that the create_shortcut
		// action should trigger.
		if (ActionRecord.getInstance(prefHelper, this).shouldTrigger(R.id.create_shortcut, true)) {
			addShortcut();
		}
		// Bundle.getBoolean returns false for a missing key, so a plain launch with no extra
		// counts as unauthenticated.
		this.authenticated = Utils.getExtras(savedInstanceState, this).getBoolean(EXTRA_AUTHENTICATED);
        if (!authenticated) {
            authenticateTask.execute(this, null);
        }
		this.checkAppUpdateTask = new CheckAppUpdateTask(this);
		checkAppUpdateTask.execute();
	}

	private void addShortcut() {
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		// Asks the launcher not to add the shortcut a second time.
		shortcut.putExtra("duplicate", false);
		Intent shortcutIntent = new Intent(Intent.ACTION_MAIN, null, this, MainActivity.class);
		shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
		sendBroadcast(shortcut);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(EXTRA_AUTHENTICATED, authenticated);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.zoom_in_center, R.anim.slide_out_right);
	}

	@Override
	protected void onDestroy() {
		// cancel(true) interrupts the task's thread, so a pending future.get or sleep ends as
		// interrupted and nothing is navigated after destroy.
		this.checkAppUpdateTask.cancel(true);
		super.onDestroy();
	}

	private void dismiss() {
		if (!authenticated) {
			// Leaving before authentication completes clears the session that AuthenticateTask may
			// have started.
			userService.logoutAndClean();
		}
		finish();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean contiueDispatch = true;
		// Back is consumed on both key down and key up, but dismiss runs only on ACTION_UP, so one
		// press dismisses once.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				setResult(R.id.result_code_cover_activity_canceled);
				dismiss();
			}
		} else {
			contiueDispatch = super.dispatchKeyEvent(event);
		}
		return contiueDispatch;
	}

	@Override
	public ThemeMode themeMode() {
		return prefHelper.get(ThemeMode.class, R.id.current_theme, ThemeMode.DAY);
	}

	private class CheckAppUpdateTask extends RoboAsyncTask<MobileAppUpdateInfo> {
		@Inject
		private NetworkHelper networkHelper;
		@Inject
		private PackageInfo packageInfo;
		@Inject
		private HttpHelper httpHelper;
		private final Logger logger = new Logger(CheckAppUpdateTask.class);
		private MessageDialog messageDialog;
		/**
		 * One worker thread per task instance; the HTTP request runs there so call() can stop
		 * waiting after the timeout.
		 */
		private ExecutorService executor = Executors.newFixedThreadPool(1);

		protected CheckAppUpdateTask(Context context) {
			super(context);
		}

		public MobileAppUpdateInfo call() throws Exception {
			long start = System.currentTimeMillis();
			if (networkHelper.isConnected()) {
				Future<MobileAppUpdateInfo> future = executor.submit(new Callable<MobileAppUpdateInfo>() {

					@Override
					public MobileAppUpdateInfo call() throws Exception {
						try {
							Map<String, Object> httpParams = new HashMap<String, Object>();
							// The installed versionName lets the server judge whether this build
							// is current.
							httpParams.put("v", String.valueOf(packageInfo.versionName));
							return httpHelper.get("android/update", httpParams,
									new TypeReference<MobileAppUpdateInfo>() {
									}, "mobileAppUpdateInfo");
						} catch (Exception e) {
							logger.e(e);
						}
						return null;
					}
				});
				// Stops the pool from taking new work while the submitted request still finishes,
				// so its thread can end.
				executor.shutdown();
				MobileAppUpdateInfo updateInfo = null;
				try {
					// A timeout leaves updateInfo null, so a slow server still lets the user
					// through once the cover time is up.
					updateInfo = future.get(AWAIT_IN_MILLISECOND, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					logger.w(e);
					// Rethrown so the task ends as interrupted instead of forwarding.
					throw e;
				} catch (TimeoutException e) {
					logger.w("Timeout to wait fetch AppUpdateInfo");
				} catch (ExecutionException e) {
					logger.e(e);
				}
				threadSleep(start);
				return updateInfo;
			} else {
				threadSleep(start);
				// The cover still shows for the full time before the offline error ends in
				// onException, which dismisses.
				throw HttpHelper.NetworkErrorException.OFFLINE;
			}
		}

		/**
		 * An interrupt, during the wait or after it, ends the task as interrupted.
		 */
		private void threadSleep(long start) throws InterruptedException {
			// For example, a response after 700 ms sleeps 1300 ms; one after 2100 ms gives -100
			// and skips the sleep.
			long remain = AWAIT_IN_MILLISECOND - (System.currentTimeMillis() - start);
			if (remain >= 0) {
				Thread.sleep(remain);
			}
			// Thread.interrupted() clears the flag, so the interrupt is passed on as this
			// exception instead.
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
		}

		@Override
		protected void onSuccess(final MobileAppUpdateInfo info) throws Exception {
			// Null means timeout or a failed request, so it is treated like NEWEST.
			if (info == null) {
				forward();
			} else {
				final MobileVersionState versionState = info.getVersionState();
				if (versionState == MobileVersionState.NEWEST) {
					forward();
				} else {
					// With MUST_UPDATE the cancel button is null, so the user can only start the
					// download.
					messageDialog = new MessageDialog(context, info.getReleaseNote(), R.string.app_update,
							info.getVersionState() == MobileVersionState.MUST_UPDATE ? null
									: R.string.cancel, false) {

						@Override
						protected void onClick(int id) {
							// SUPPORT forwards on either button, so an optional update can
							// download while the app goes on; with MUST_UPDATE only OK is
							// possible, and it starts the download without leaving the cover.
							if (versionState == MobileVersionState.SUPPORT || id == CANCEL_BUTTON_ID) {
								forward();
							}
							if (id == OK_BUTTON_ID) {
								Intent intent = new Intent(CheckAppUpdateTask.this.context, AppDownloadService.class);
								intent.putExtra("logoResId", R.drawable.ic_notification);
								intent.putExtra("newestVersion", info.getNewestVersion());
								intent.putExtra("url", info.getDownloadUrl());
								intent.putExtra("versionState", versionState);
								// Passes the authenticated flag on to the download service.
								intent.putExtra(EXTRA_AUTHENTICATED, authenticated);
								CheckAppUpdateTask.this.context.startService(intent);
							}
						}

						public boolean dispatchKeyEvent(KeyEvent event) {
							// Back is swallowed so the dialog can't be closed without choosing a
							// button.
							return event.getKeyCode() == KeyEvent.KEYCODE_BACK ? true : super.dispatchKeyEvent(event);
						}

					};
					messageDialog.show();
				}
			}
		}

		/**
		 * Closes any update dialog still shown, so it doesn't outlive the activity's window.
		 */
		protected void onActivityDestroy(@Observes OnDestroyEvent ignored) {
			logger.d("Killing background thread " + this);
			if (messageDialog != null) {
				messageDialog.dismiss();
			}
			cancel(true);
		}

		@Override
		protected void onInterrupted(Exception e) {
			logger.d("Interrupted " + this);
		}

		@Override
		protected void onException(Exception e) throws RuntimeException {
			// Offline errors are expected and not logged; every exception still dismisses the
			// cover.
			if (!(e instanceof HttpHelper.NetworkErrorException)) {
				logger.e(e);
			}
			dismiss();
		}

		private void forward() {
			// The completed result and the MainActivity start happen before finish, so the caller
			// sees the result.
			setResult(R.id.result_code_cover_activity_completed);
			if (!authenticated) {
				MainActivity.startFrom(context);
			}
			CoverActivity.this.finish();
		}
	}
}
