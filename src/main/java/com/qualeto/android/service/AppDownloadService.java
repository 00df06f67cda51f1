/*
 * Downloads an app update apk in the background, shows its progress as a notification, and opens
 * the installer when it is done. onStartCommand reads the extras, posts a notification that cannot
 * be cleared, and starts a worker thread that saves the file and sends a message to the handler.
 * The handler then launches the install screen or reports the error, and stops the service in both
 * cases. If the update is required, a failed download leads to a dialog whose only button ends the
 * process.
 */
package com.qualeto.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Logger;
import com.qualeto.android.view.MessageDialog;
import com.qualeto.model.domain.mobile.MobileAppUpdateInfo;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.FileUtils;

import roboguice.service.RoboService;

public class AppDownloadService extends RoboService {
	private static final Logger logger = new Logger(AppDownloadService.class);
	private static final int DOWN_COMPLETE = 0;
	private static final int DOWN_EXCEPTION = 1;

	@Inject
	private NotificationManager notificationManager;
	@Inject
	private UserService userService;
	@Inject
	private ImageLoader imageLoader;
	private Notification notification;
	private MobileAppUpdateInfo.MobileVersionState versionState;
	private File apkFile;
	private boolean authenticated;
	/**
	 * The handler is created with the service, so its messages run on the main thread; the worker
	 * thread only posts message codes to it. apkFile is set by the worker before it sends any
	 * message, so the handler can read it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_COMPLETE:
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse("file://" + apkFile.getPath()), "application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				PendingIntent contentIntent = PendingIntent.getActivity(AppDownloadService.this, 0, intent, 0);
				notification.setLatestEventInfo(AppDownloadService.this, getString(R.string.app_name), getString(R.string.dialog_success_download),contentIntent);
				notificationManager.notify(R.id.notify_app_download, notification);
				break;
			case DOWN_EXCEPTION:
				notificationManager.cancel(R.id.notify_app_download);
				String errMsg = getString(R.string.toast_download_error);
				if (versionState == MobileAppUpdateInfo.MobileVersionState.MUST_UPDATE) {
					new MessageDialog(AppDownloadService.this, errMsg, R.string.dialog_btn_text_quit, null, false) {
						@Override
						protected void onClick(int id) {
							// An unauthenticated user's data is logged out and cleaned before the
							// process is killed.
							if(!authenticated)
								userService.logoutAndClean();
							android.os.Process.killProcess(android.os.Process.myPid());//结束进程之前可以把你程序的注销或者退出代码放在这段代码之前
							System.exit(0);//表示正常退出
						}
					}.show();
				} else {
					ContextToast.show(getApplicationContext(), errMsg, Toast.LENGTH_SHORT);
				}
				break;
			}
			// Runs after either outcome, so the service stops once a single download has finished
			// or failed.
			stopSelf();
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		versionState = (MobileAppUpdateInfo.MobileVersionState) intent.getSerializableExtra("versionState");
		authenticated=intent.getBooleanExtra("authenticated", false);
		int logoResId = intent.getIntExtra("logoResId", 0);
		String appDownloading = getString(R.string.app_downloading);
		// A logoResId of 0 is used when the intent gives none.
		notification = new Notification(logoResId, appDownloading, System.currentTimeMillis());
		notification.flags = Notification.FLAG_NO_CLEAR;
		final String appName = getString(R.string.app_name);
		// The content intent is empty, so tapping the progress notification does nothing.
		notification.setLatestEventInfo(this, appName, appDownloading, PendingIntent.getActivity(this, 0, new Intent(), 0));
		notificationManager.notify(R.id.notify_app_download, notification);
		final String newestVersion = intent.getStringExtra("newestVersion");
		final String url = intent.getStringExtra("url");
		new Thread(new Runnable() {
			@Override
			public void run() {
				String apkName = appName + "-" + newestVersion + ".apk";
				File tempDir = new File(FileHelper.getStorageDirectory(getApplicationContext()), "temp");
				apkFile = new File(tempDir, apkName);
				try {
					// The apk name comes from intent extras, so the canonical path must stay
					// inside the temp directory. A version such as "../../x" resolves outside it
					// and is refused as an IOException, which takes the error path.
					if (!apkFile.getCanonicalPath().startsWith(tempDir.getCanonicalPath() + File.separator)) {
						throw new IOException("Invalid apk file name: " + apkName);
					}
					FileUtils.copyURLToFile(new URL(url), apkFile);
					handler.sendEmptyMessage(DOWN_COMPLETE);
				} catch (IOException e) {
					logger.e(e);
					handler.sendEmptyMessage(DOWN_EXCEPTION);
				}
			}
		}).start();
		// If the process is killed, the same intent is delivered again and the download starts
		// over.
		return START_REDELIVER_INTENT;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
