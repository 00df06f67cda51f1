/*
 * Base screen for offline-download settings: a download mode, an optional daily timed download
 * with its time, and a checkbox list of channels of which at most 30 may be checked. onCreate
 * loads the saved per-channel states and the channel list on a background task, and subclasses
 * draw the list. Until that load finishes, processItemToDownloadState stays null, and the toggle
 * and bulk handlers treat null as "still loading" and refuse changes. Channel edits are saved to
 * preferences and, while timed download is on, raise shouldSetAlarm; the alarm is then rescheduled
 * after the load, after a time is picked, or in finish(). Scheduling and cancelling both build
 * their PendingIntent through GetOfflineDownloadIntentTask, which drops deselected channels before
 * wrapping the subclass's service intent.
 */
package com.qualeto.android.controller.activity;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.RadioSelectionDialogAdapter;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.domain.OfflineDownloadMode;
import com.qualeto.android.model.domain.ProcessItem;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.SkinUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.RadioSelectionDialog;
import com.qualeto.android.view.SettingCheckBox;
import com.qualeto.model.domain.mobile.IdModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

import roboguice.event.EventManager;

public abstract class BaseOfflineDownloadSettingActivity<T extends IdModel>
		extends TrackedRoboFragmentActivity {
	@Inject
	private ContextToast contextToast;
	@Inject
	private FileHelper fileHelper;
	@Inject
	private EventManager eventManager;
	@Inject
	private AlarmManager alarmManager;

	private TextView offlineDownloadModeDesc;
	private String[] offlineDownloadModes;
	private RadioSelectionDialog<OfflineDownloadMode> downloadModeDialog;

	private TextView downloadTime;
	private LinearLayout downloadTimeLayout;

	private static final String DOWNLOAD_TIME = "offline_download_time";
	private static final String TIMING_DOWNLOAD = "offline_download_timing_download";
	public static final String DOWNLOAD_MODE = "offline_download_mode";
	public static final String DOWNLOAD_CHANNEL_STATE = "offline_download_channel_state";

	private LinearLayout channelList;
	/**
	 * Saved checked state per channel, keyed by the ProcessItem that create() builds. It is null
	 * until the background load assigns it, and that null is the loading flag checked by the
	 * listeners and by TimePickerFragment.
	 */
	private Map<ProcessItem, Boolean> processItemToDownloadState;
	/**
	 * Number of channel boxes currently checked, raised by addItem and kept in step by
	 * onCheckedChangeListener; compared against MAX_DOWNLOAD_CHANNEL.
	 */
	private int checkedCount;
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
	public static final int MAX_DOWNLOAD_CHANNEL = 30;
	private SettingCheckBox timingDownload;

	/**
	 * Set when the alarm must be rescheduled with the current channels or time; cleared by
	 * setDownloadAlarm and when timed download is switched off.
	 */
	private volatile boolean shouldSetAlarm;

	private class GetOfflineDownloadIntentTask extends
			QualetoAsyncTask<PendingIntent> {

		@Inject
		private FileHelper fileHelper;

		protected GetOfflineDownloadIntentTask(Context context) {
			super(context);
		}

		@Override
		public PendingIntent call() throws Exception {
			// 获取订阅列表
			List<T> downloadChannels = getDownloadChannels();
			// Only channels stored as exactly false are removed; a channel with no entry yet (get
			// returns null) is kept and downloaded.
			Iterator<T> iter = downloadChannels.iterator();
			while (iter.hasNext()) {
				if (Boolean.FALSE.equals(processItemToDownloadState
						.get(create(iter.next())))) {
					iter.remove();
				}
			}
			Intent intent = createDownloadServiceIntent();
			intent.putParcelableArrayListExtra("processItems", processItems(
					processItemToDownloadState, downloadChannels));
			intent.putExtra("timingDownload", true);
			// Request code 0 with FLAG_UPDATE_CURRENT lets each run refer to the same pending
			// service intent, so the cancel in the toggle listener targets the alarm set in
			// setDownloadAlarm, as long as createDownloadServiceIntent returns a matching intent;
			// extras are replaced rather than compared.
			return PendingIntent.getService(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}

	}

	@Override
	protected int getNightTheme() {
		return R.style.OfflineDownloadSettingActivityNight;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offline_download_setting);

		offlineDownloadModes = getResources().getStringArray(
				R.array.offline_donwload_modes);

		offlineDownloadModeDesc = (TextView) findViewById(R.id.offline_download_mode_desc);
		timingDownload = (SettingCheckBox) findViewById(R.id.timing_download);
		downloadTimeLayout = (LinearLayout) findViewById(R.id.download_time_layout);
		downloadTime = (TextView) findViewById(R.id.download_time);

		channelList = (LinearLayout) findViewById(R.id.channel_list);

		initTopBar();
		// The enum ordinal indexes the string array, so the array must list modes in enum order.
		offlineDownloadModeDesc
				.setText(offlineDownloadModes[prefHelper.get(
						OfflineDownloadMode.class, DOWNLOAD_MODE,
						OfflineDownloadMode.DOWNLOAD_ALL).ordinal()]);

		timingDownload.setChecked(prefHelper.get(boolean.class,
				TIMING_DOWNLOAD, false));
		if (timingDownload.isChecked()) {
			downloadTimeLayout.setVisibility(View.VISIBLE);
			SkinUtil.updateViewBackgroundResource(timingDownload,
					R.drawable.round_corner_item_up_bg,
					R.drawable.round_corner_item_up_bg_night, themeMode);
		}
		// With no saved time, the current time is shown, and setDownloadTime also stores it as the
		// saved time.
		setDownloadTime(prefHelper.get(long.class, DOWNLOAD_TIME,
				Utils.now().getTime()));

		timingDownload
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// 当频道列表还在加载中，不允许更改选定状态。
						if (processItemToDownloadState == null) {
							buttonView.toggle();
						} else {
							prefHelper
									.save(isChecked, TIMING_DOWNLOAD);
							if (isChecked) {
								downloadTimeLayout.setVisibility(View.VISIBLE);
								SkinUtil.updateViewBackgroundResource(
										timingDownload,
										R.drawable.round_corner_item_up_bg,
										R.drawable.round_corner_item_up_bg_night,
										themeMode);
								// Only the layout is shown here; the alarm is scheduled when the
								// picker closes, in TimePickerFragment.onDismiss.
								showDownloadTimeDialog(downloadTimeLayout);
							} else {
								hideDownloadTimeLayout();
								// 取消定时下载
								new GetOfflineDownloadIntentTask(
										BaseOfflineDownloadSettingActivity.this) {
									@Override
									protected void onSuccess(
											PendingIntent object)
											throws Exception {
										alarmManager.cancel(object);
									}

								}.execute();
								// Clears any pending reschedule so finish() does not set the alarm
								// again after it was cancelled.
								shouldSetAlarm = false;
							}
						}
					}
				});

		onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// 当前选择的频道数量是否已经超限
				if (isChecked) {
					// Example: with 30 boxes already checked, checking a 31st flips it back, shows
					// the toast, and leaves the count and saved state unchanged.
					if (checkedCount >= MAX_DOWNLOAD_CHANNEL) {
						// 强制切换为选择状态为关闭状态
						buttonView.toggle();
						contextToast.show(
								R.string.offline_download_channel_count_exceed,
								Toast.LENGTH_SHORT);
						return;
					} else {
						checkedCount++;
					}
				} else {
					checkedCount--;
				}
				// The tag is the ProcessItem that addItem attached to this box.
				processItemToDownloadState.put(
						(ProcessItem) buttonView.getTag(), isChecked);
				// 保存下载状态
				saveDownloadSubscriptionState();
			}
		};
		new ProgressAsyncTask<List<T>>(this) {

			@Override
			public List<T> call() throws Exception {
				// 频道的选择状态
				Map<ProcessItem, Boolean> processItemToDownloadState = prefHelper
						.get(new TypeReference<Map<ProcessItem, Boolean>>() {
						}, DOWNLOAD_CHANNEL_STATE,
								new HashMap<ProcessItem, Boolean>());
				// Assigning the map ends the loading state that the UI handlers test for.
				BaseOfflineDownloadSettingActivity.this.processItemToDownloadState = processItemToDownloadState;
				return getDownloadChannels();
			}

			@Override
			protected void onSuccess(List<T> object) throws Exception {
				initChannelList(object);
				// A time picked while the list was loading only set shouldSetAlarm, so the alarm
				// is applied now that states exist.
				if (shouldSetAlarm) {
					setDownloadAlarm();
				}
			}
			
			@Override
			protected void processOwnException(Exception e)
					throws RuntimeException {
				contextToast.show(R.string.toast_load_error, Toast.LENGTH_SHORT);
			}

		}.execute();
	}

	/**
	 * 初始化顶部Bar
	 */
	protected abstract void initTopBar();

	/**
	 * 获取频道下载列表
	 */
	protected List<T> getDownloadChannels() throws Exception {
		// The channel list is the file named by the first entry of extra_undeletable_filenames,
		// parsed with the subclass's type reference.
		return fileHelper.read(
				getResources().getStringArray(R.array.extra_undeletable_filenames)[0],
				getChannelsTypeRef());
	}

	/**
	 * 获取列表类型
	 */
	protected abstract TypeReference<List<T>> getChannelsTypeRef();

	/**
	 * 初始化订阅列表
	 */
	protected abstract void initChannelList(List<T> subscriptions);

	protected abstract ProcessItem create(T subscription);

	protected void addItem(ProcessItem item, int resId) {
		SettingCheckBox cb = new SettingCheckBox(this);
		cb.setBackgroundResource(resId);
		cb.setTitle(item.getName());
		// 频道选中状态
		boolean checked = false;
		// A channel starts checked when the cap still has room and its saved state is missing or
		// true, so new channels default to on. Example: after 30 checked items, the 31st is shown
		// unchecked even if it was saved as true.
		if (checkedCount + 1 <= MAX_DOWNLOAD_CHANNEL
				&& (processItemToDownloadState.get(item) == null || processItemToDownloadState
						.get(item))) {
			checkedCount++;
			checked = true;
		}
		cb.setChecked(checked);
		cb.setOnCheckedChangeListener(onCheckedChangeListener);
		cb.setTag(item);
		// Writes the shown state back so the map holds an entry for every listed channel,
		// including ones cut off by the cap.
		processItemToDownloadState.put(item, checked);
		channelList.addView(cb);
	}

	/**
	 * 隐藏定时时间选择
	 */
	private void hideDownloadTimeLayout() {
		downloadTimeLayout.setVisibility(View.GONE);
		SkinUtil.updateViewBackgroundResource(timingDownload,
				R.drawable.round_corner_item_single_bg,
				R.drawable.round_corner_item_single_bg_night, themeMode);
	}

	public void showDownloadTimeDialog(View v) {
		DialogFragment newFragment = new TimePickerFragment();
		newFragment.show(getSupportFragmentManager(), "timePicker");
	}

	public static class TimePickerFragment extends DialogFragment implements
			TimePickerDialog.OnTimeSetListener {
		private Calendar c;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the saved download time as the default values for the picker
			c = Calendar.getInstance();
			// Reads the host activity's preferences so the picker opens at the saved download
			// time.
			c.setTimeInMillis(((BaseOfflineDownloadSettingActivity<?>) getActivity()).prefHelper.get(long.class, DOWNLOAD_TIME,
					Utils.now().getTime()));
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);

			// Create a new instance of TimePickerDialog and return it
			return new TimePickerDialog(
					getActivity(), this, hour, minute,
					DateFormat.is24HourFormat(getActivity()));
		}

		/**
		 * Only records the chosen hour and minute on today's date; milliseconds are left as they
		 * are. The time is applied in onDismiss, and if no time is set, c keeps the saved time
		 * from onCreateDialog.
		 */
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, hourOfDay);
			c.set(Calendar.MINUTE, minute);
			c.set(Calendar.SECOND, 0);
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			BaseOfflineDownloadSettingActivity<?> activity = (BaseOfflineDownloadSettingActivity<?>) getActivity();
			// A dialog that closed as its screen was rebuilt reports once the fragment has left
			// that screen. The rebuilt fragment asks for the time again.
			if (activity == null) {
				return;
			}
			// 如果设置的时间是过去时，则定时给第二天的那个时间。
			while (c.before(Calendar.getInstance())) {
				c.add(Calendar.DAY_OF_MONTH, 1);
			}
			activity.setDownloadTime(c.getTimeInMillis());
			// While channels are still loading, the reschedule is deferred to the load's onSuccess
			// or to finish() through shouldSetAlarm.
			if (activity.processItemToDownloadState != null) {
				// 重置定时时间
				activity.setDownloadAlarm();
			} else {
				activity.shouldSetAlarm = true;
			}
		}
	}

	private void setDownloadTime(long inTimeInMillis) {
		// 转换为移动客户端本地的时间格式。
		if (DateFormat.is24HourFormat(getApplicationContext())) {
			// The format follows the device's 24-hour setting. In 12-hour mode only a lowercase am
			// or pm marker is replaced by the Chinese words.
			downloadTime.setText(DateFormat.format("kk:mm", inTimeInMillis));
		} else {
			String str = DateFormat.format("aa h:mm", inTimeInMillis)
					.toString().replaceFirst("am", "上午")
					.replaceFirst("pm", "下午");
			downloadTime.setText(str);
		}
		// Saving here keeps the stored time equal to the one on screen, and setDownloadAlarm reads
		// that stored value.
		prefHelper.save(inTimeInMillis, DOWNLOAD_TIME);
	}

	private void setDownloadAlarm() {
		// Cleared before the asynchronous task runs, so a later finish() does not schedule a
		// second time.
		shouldSetAlarm = false;
		new GetOfflineDownloadIntentTask(BaseOfflineDownloadSettingActivity.this) {
			@Override
			protected void onSuccess(PendingIntent object) throws Exception {
				// The first trigger is the saved time, repeating every 24*60*60*1000 = 86,400,000
				// ms; RTC_WAKEUP wakes the device when it fires.
				alarmManager.setRepeating(
						AlarmManager.RTC_WAKEUP,
						prefHelper.get(long.class, DOWNLOAD_TIME,
								Utils.now().getTime()), 24 * 60 * 60 * 1000,
						object);
			}
		}.execute();
	}

	public void enableAll(View view) {
		launchOrCloseAll(true);

	}

	public void disableAll(View view) {
		launchOrCloseAll(false);
	}

	private void launchOrCloseAll(boolean enable) {
		// 当频道列表还在加载中，不允许更改选定状态。
		if (processItemToDownloadState == null) {
			return;
		}
		boolean updateState = false;
		for (int i = channelList.getChildCount() - 1; i >= 0; i--) {
			SettingCheckBox cb = (SettingCheckBox) channelList.getChildAt(i);
			// Enabling checks only children at index 0 to 29 and unchecks the rest. Example: with
			// 45 channels, "enable all" leaves 0–29 checked and 30–44 unchecked, while disabling
			// unchecks all of them.
			if (!enable || i < MAX_DOWNLOAD_CHANNEL) {
				updateState |= updateCheckState(cb, enable);
			} else {
				updateState |= updateCheckState(cb, false);
			}
		}
		// Preferences are written only when at least one box actually changed.
		if (updateState) {
			saveDownloadSubscriptionState();
		}
	}

	/**
	 * 根据输入的状态更新选择状态
	 */
	private boolean updateCheckState(SettingCheckBox cb, boolean selected) {
		// Returns true only when the box changed, which drives the single save in
		// launchOrCloseAll.
		if (cb.isChecked() != selected) {
			cb.setChecked(selected);
			processItemToDownloadState.put((ProcessItem) cb.getTag(), selected);
			return true;
		}
		return false;
	}

	/**
	 * 退出时，如果定时下载被启用，要重置定时时间
	 */
	@Override
	public void finish() {
		// Applies any pending channel or time change to the alarm before the screen closes.
		if (shouldSetAlarm) {
			setDownloadAlarm();
		}
		super.finish();
	}

	/**
	 * 获取用来下载的服务的Intent
	 */
	protected abstract Intent createDownloadServiceIntent();

	protected abstract ArrayList<ProcessItem> processItems(
			Map<ProcessItem, Boolean> processItemToDownloadState,
			List<T> downloadChannels);

	private void saveDownloadSubscriptionState() {
		prefHelper.save(processItemToDownloadState, DOWNLOAD_CHANNEL_STATE);
		// RESULT_OK tells the calling screen that the channel selection changed.
		setResult(RESULT_OK);
		// Only a timed download needs its alarm rebuilt with the new channel set.
		if (timingDownload.isChecked()) {
			shouldSetAlarm = true;
		}
	}

	public void showDownloadModeDialog(View v) {
		// Built once on first use and reused on later calls.
		if (downloadModeDialog == null) {
			downloadModeDialog = new RadioSelectionDialog<OfflineDownloadMode>(
					this, getString(R.string.offline_download_mode),
					new RadioSelectionDialog.EnumConverter<OfflineDownloadMode>(
							OfflineDownloadMode.class), eventManager) {
				@Override
				protected void onSelected(OfflineDownloadMode downloadMode) {
					prefHelper.save(downloadMode, DOWNLOAD_MODE);
					offlineDownloadModeDesc
							.setText(offlineDownloadModes[downloadMode
									.ordinal()]);
				}

				@Override
				protected RadioSelectionDialogAdapter<OfflineDownloadMode> getAdapter() {
					return new RadioSelectionDialogAdapter<OfflineDownloadMode>(
							getContext(), offlineDownloadModes);
				}
			};
		}

		// Opens with the saved mode preselected, or DOWNLOAD_ALL when none is saved.
		downloadModeDialog.show(prefHelper.get(OfflineDownloadMode.class,
				DOWNLOAD_MODE, OfflineDownloadMode.DOWNLOAD_ALL).ordinal());
	}
}
