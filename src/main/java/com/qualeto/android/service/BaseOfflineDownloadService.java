package com.qualeto.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseOfflineDownloadSettingActivity;
import com.qualeto.android.model.domain.OfflineDownloadMode;
import com.qualeto.android.model.domain.ProcessItem;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.ArticleBatchDownloadService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileReaderItemEntry;
import com.qualeto.model.domain.mobile.MobileReaderModule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import roboguice.service.RoboService;

/**
 * Downloads channels for offline reading, one channel (ProcessItem) after another on a thread of
 * its own: a few pages of the channel's articles, saved where the reader list reads them without
 * a network (save), then each article's content and, unless the download mode is text only, its
 * images, saved where the article screen, the gallery and the image loader find them.
 *
 * A start with the extra processItems downloads them, unless a download runs (then only with
 * restartService); a start with timingDownload (the daily alarm) downloads them on Wi-Fi only, or
 * tells of the skip in a notification. The bound screens talk to it over a Messenger with the
 * R.id.offline_download_msg_* codes: they register, start, stop, cancel one channel, and get the
 * progress of each channel, the channels left unfinished, the timed download's start and, on
 * registering, the state of the download (sync). While downloading it runs in the foreground
 * with a progress notification; at the end a notification tells that it finished.
 */
public abstract class BaseOfflineDownloadService extends RoboService {
	private static final Logger logger = new Logger(BaseOfflineDownloadService.class);
	/**
	 * The pages of articles downloaded from each channel.
	 */
	private static final int PAGES_PER_CHANNEL = 3;
	private static final int IMAGE_TIMEOUT_MS = 20000;

	@Inject
	protected HttpHelper httpHelper;
	@Inject
	protected FileHelper fileHelper;
	@Inject
	protected DisplayMetrics displayMetrics;
	@Inject
	private PreferencesHelper prefHelper;
	@Inject
	private NetworkHelper networkHelper;
	@Inject
	private ArticleBatchDownloadService articleBatchDownloadService;
	@Inject
	private NotificationManager notificationManager;

	// The screens and the download belong to the main thread; the download thread posts to it.
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == R.id.offline_download_msg_register_client) {
				clients.add(msg.replyTo);
				sync(msg.replyTo);
			} else if (msg.what == R.id.offline_download_msg_unregister_client) {
				clients.remove(msg.replyTo);
				if (!isDownloading()) {
					stopSelf();
				}
			} else if (msg.what == R.id.offline_download_msg_start_to_download) {
				Bundle bundle = msg.getData();
				bundle.setClassLoader(getClassLoader());
				start(bundle.<ProcessItem> getParcelableArrayList("processItems"));
			} else if (msg.what == R.id.offline_download_msg_stop_downloading) {
				stop();
			} else if (msg.what == R.id.offline_download_msg_cancel_subscription) {
				Bundle bundle = msg.getData();
				bundle.setClassLoader(getClassLoader());
				cancel((ProcessItem) bundle.getParcelable("processItem"));
			} else {
				super.handleMessage(msg);
			}
		}
	};
	private final Messenger messenger = new Messenger(handler);
	private final List<Messenger> clients = new ArrayList<Messenger>();
	/**
	 * The download running, or the last one; null before the first.
	 */
	private Download download;
	private int icResId;

	protected abstract Map<String, Object> createReqParams(ProcessItem item);

	protected abstract MobileReaderModule httpGet(Map<String, Object> httpParams, ProcessItem item) throws IOException;

	/**
	 * The request parameter that asks for the page after one (its next page mark).
	 */
	protected abstract String nextPageMarkParam(ProcessItem item);

	protected abstract void save(MobileReaderModule readerModule, ProcessItem item) throws IOException;

	protected abstract String getItemImageUrl(String imageId, String itemId);

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			return START_NOT_STICKY;
		}
		icResId = intent.getIntExtra("icResId", icResId);
		ArrayList<ProcessItem> processItems = intent.getParcelableArrayListExtra("processItems");
		if (intent.getBooleanExtra("timingDownload", false)) {
			if (isDownloading()) {
				logger.i("A download runs already, the timed one is left out.");
			} else if (networkHelper.isWifiConnected()) {
				start(processItems);
				sendToAll(R.id.offline_download_msg_start_timing_download, new Bundle());
			} else {
				notifyUser(R.id.timing_offline_download_skipped, R.string.timing_offline_download_skipped);
				if (clients.isEmpty()) {
					stopSelf(startId);
				}
			}
		} else if (intent.getBooleanExtra("restartService", false) || !isDownloading()) {
			start(processItems);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (download != null) {
			download.stopped = true;
		}
		super.onDestroy();
	}

	private boolean isDownloading() {
		return download != null && download.running;
	}

	/**
	 * Downloads the items in their order, in place of any download running.
	 */
	private void start(List<ProcessItem> processItems) {
		if (download != null) {
			download.stopped = true;
		}
		download = new Download(processItems == null ? Collections.<ProcessItem> emptyList() : processItems,
				prefHelper.get(OfflineDownloadMode.class, BaseOfflineDownloadSettingActivity.DOWNLOAD_MODE,
						OfflineDownloadMode.DOWNLOAD_ALL) == OfflineDownloadMode.TEXT_ONLY);
		startForeground(R.id.notify_offline_download, progressNotification(null, 0));
		new Thread(download, "offline-download").start();
	}

	/**
	 * Stops the download: the items it had not done yet count as canceled.
	 */
	private void stop() {
		if (isDownloading()) {
			download.stopped = true;
			download.running = false;
			download.canceled.addAll(download.pending);
			download.pending.clear();
			stopForeground(true);
		}
	}

	private void cancel(ProcessItem item) {
		if (isDownloading() && download.pending.remove(item)) {
			download.skipped.add(item);
			download.canceled.add(item);
			download.done++;
			if (item.equals(download.current)) {
				download.current = null;
			}
			Bundle bundle = new Bundle();
			bundle.putFloat("total", download.total());
			sendToAll(R.id.offline_download_msg_update_progress, bundle);
		}
	}

	/**
	 * Tells a screen that registers what the download has done: the items still to do, those
	 * canceled and those left unfinished (the others are done), and the whole progress.
	 */
	private void sync(Messenger client) {
		if (download != null) {
			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("processItems", new ArrayList<ProcessItem>(download.pending));
			bundle.putParcelableArrayList("canceledProcessItems", download.canceled);
			bundle.putParcelableArrayList("unfinishedProcessItems", download.unfinished);
			bundle.putFloat("total", download.total());
			send(client, R.id.offline_download_msg_sync, bundle);
		}
	}

	private void onProgress(Download from, ProcessItem item, float progress) {
		if (from == download && download.pending.contains(item)) {
			download.current = item;
			download.currentProgress = progress;
			Bundle bundle = new Bundle();
			bundle.putParcelable("processItem", item);
			bundle.putFloat("progress", progress);
			bundle.putFloat("total", download.total());
			sendToAll(R.id.offline_download_msg_update_progress, bundle);
			notificationManager.notify(R.id.notify_offline_download, progressNotification(item, download.total()));
		}
	}

	/**
	 * An item downloaded whole (finished), or left unfinished by a failure.
	 */
	private void onItemEnd(Download from, ProcessItem item, boolean finished) {
		if (from == download && download.pending.remove(item)) {
			download.done++;
			download.current = null;
			Bundle bundle = new Bundle();
			bundle.putParcelable("processItem", item);
			bundle.putFloat("total", download.total());
			if (finished) {
				bundle.putFloat("progress", 1);
				sendToAll(R.id.offline_download_msg_update_progress, bundle);
			} else {
				download.unfinished.add(item);
				sendToAll(R.id.offline_download_msg_unfinished, bundle);
			}
		}
	}

	private void onEnd(Download from) {
		if (from == download && download.running) {
			download.running = false;
			stopForeground(true);
			notifyUser(R.id.notify_offline_download_finished, R.string.offline_download_finished);
			if (clients.isEmpty()) {
				stopSelf();
			}
		}
	}

	private void sendToAll(int what, Bundle data) {
		for (Messenger client : new ArrayList<Messenger>(clients)) {
			send(client, what, data);
		}
	}

	private void send(Messenger client, int what, Bundle data) {
		Message msg = Message.obtain(null, what);
		msg.setData(data);
		try {
			client.send(msg);
		} catch (RemoteException e) {
			// the screen is gone
			clients.remove(client);
		}
	}

	/**
	 * The foreground notification: the item downloading and the whole progress.
	 */
	private Notification progressNotification(ProcessItem item, float total) {
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification_offline_download);
		views.setImageViewResource(R.id.status_icon, icResId);
		views.setTextViewText(R.id.status_text, item == null ? getString(R.string.offline_downloading)
				: getString(R.string.offline_downloading_item, item.getName(), Utils.getPercentage(total)));
		views.setProgressBar(R.id.status_progress, 100, Utils.getPercentage(total), false);
		return new NotificationCompat.Builder(this).setSmallIcon(icResId).setContent(views).setOngoing(true)
				.setOnlyAlertOnce(true).setContentIntent(openScreen()).getNotification();
	}

	private void notifyUser(int id, int textResId) {
		String text = getString(textResId);
		notificationManager.notify(id, new NotificationCompat.Builder(this).setSmallIcon(icResId)
				.setContentTitle(getString(R.string.offline_download)).setContentText(text).setTicker(text)
				.setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentIntent(openScreen())
				.getNotification());
	}

	/**
	 * Opens the offline download screen, or hands it the intent when it is in front.
	 */
	private PendingIntent openScreen() {
		Intent intent = Utils.createIntent(this, R.string.uri_offline_download_component, null);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Thrown in the download thread when its item was canceled or the download stopped.
	 */
	private static class CanceledException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * One download of a list of items. The lists and counters are the main thread's; the thread
	 * reads only stopped and skipped.
	 */
	private class Download implements Runnable {
		final List<ProcessItem> processItems;
		final List<ProcessItem> pending;
		final ArrayList<ProcessItem> canceled = new ArrayList<ProcessItem>();
		final ArrayList<ProcessItem> unfinished = new ArrayList<ProcessItem>();
		final Set<ProcessItem> skipped = Collections.synchronizedSet(new HashSet<ProcessItem>());
		final boolean textOnly;
		volatile boolean stopped;
		boolean running = true;
		int done;
		ProcessItem current;
		float currentProgress;

		Download(List<ProcessItem> processItems, boolean textOnly) {
			this.processItems = new ArrayList<ProcessItem>(processItems);
			this.pending = new ArrayList<ProcessItem>(processItems);
			this.textOnly = textOnly;
		}

		/**
		 * The items done (downloaded, canceled one by one or unfinished) and the part done of
		 * the current one, out of all.
		 */
		float total() {
			if (processItems.isEmpty()) {
				return 1;
			}
			return (done + (current == null ? 0 : currentProgress)) / processItems.size();
		}

		@Override
		public void run() {
			for (final ProcessItem item : processItems) {
				if (stopped) {
					break;
				}
				boolean finished;
				try {
					download(item);
					finished = true;
				} catch (CanceledException e) {
					continue;
				} catch (Exception e) {
					logger.w("Fail to download " + item, e);
					finished = false;
				}
				final boolean itemFinished = finished;
				handler.post(new Runnable() {
					@Override
					public void run() {
						onItemEnd(Download.this, item, itemFinished);
					}
				});
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					onEnd(Download.this);
				}
			});
		}

		/**
		 * The pages of the item's articles, then each article. The list counts as the first of
		 * the steps of its progress, each article as one more.
		 */
		private void download(ProcessItem item) throws Exception {
			checkCanceled(item);
			Map<String, Object> httpParams = createReqParams(item);
			MobileReaderModule readerModule = httpGet(httpParams, item);
			for (int page = 1; page < PAGES_PER_CHANNEL && readerModule.hasNext(); page++) {
				checkCanceled(item);
				httpParams.put(nextPageMarkParam(item), readerModule.getNextPageMark());
				readerModule.append(httpGet(httpParams, item));
			}
			save(readerModule, item);
			List<MobileReaderItemEntry> entries = readerModule.getItemEntries();
			float steps = entries.size() + 1;
			progress(item, 1 / steps);
			for (int i = 0; i < entries.size(); i++) {
				checkCanceled(item);
				saveArticle(entries.get(i));
				progress(item, (i + 2) / steps);
			}
		}

		private void checkCanceled(ProcessItem item) throws CanceledException {
			if (stopped || skipped.contains(item)) {
				throw new CanceledException();
			}
		}

		private void progress(final ProcessItem item, final float progress) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onProgress(Download.this, item, progress);
				}
			});
		}

		/**
		 * The content of the article as the article screen caches it (with the ids of its big
		 * images) unless it is cached already; and its images: the thumbnail that the reader list
		 * shows, and the big images at the screen width, as the article screen and the gallery
		 * load them.
		 */
		private void saveArticle(MobileReaderItemEntry entry) throws IOException {
			String itemId = entry.getItem().getId();
			articleBatchDownloadService.download(Collections.singletonList(itemId));
			List<String> imageIds = entry.getObBigImageIds();
			if (!textOnly && !imageIds.isEmpty()) {
				saveImage(getItemImageUrl(imageIds.get(0), itemId));
				for (String url : Utils.createGalleryImageUrls(imageIds, itemId, displayMetrics.widthPixels)) {
					saveImage(url);
				}
			}
		}

		/**
		 * Into the image loader's file cache, unless it is there.
		 */
		private void saveImage(String url) throws IOException {
			File file = FileHelper.getImageCacheFile(BaseOfflineDownloadService.this, url);
			if (!file.isFile()) {
				FileHelper.download(url, file, IMAGE_TIMEOUT_MS);
			}
		}
	}
}
