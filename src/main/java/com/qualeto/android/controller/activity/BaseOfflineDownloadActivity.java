/*
 * Drives a screen that lists offline-download channels and mirrors the progress of a separate
 * download service. An AddProcessItemsTask loads the saved channels and drops those switched off.
 * It hands the rest to the subclass's initDownloadList, then binds to the service on first load
 * and starts it with the item list. The service reports back through incomingMessenger, and the
 * handler updates the rows looked up through processItemToIndex. Each row button's working tag and
 * the main button's Boolean tag record client-side state; progress updates are ignored for rows
 * whose working tag is false.
 */
package com.qualeto.android.controller.activity;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.model.domain.ProcessItem;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.SkinUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.IdModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public abstract class BaseOfflineDownloadActivity<T extends IdModel> extends FlingGestureRoboActivity {
    private static final Logger logger = new Logger(BaseOfflineDownloadActivity.class);

    public static final String EXTRA_PROGRESS = "progress";
    public static final String EXTRA_TOTAL = "total";
    public static final String EXTRA_PROCESS_ITEM = "processItem";
    public static final String EXTRA_CANCELED_PROCESS_ITEMS = "canceledProcessItems";
    public static final String EXTRA_UNFINISHED_PROCESS_ITEMS = "unfinishedProcessItems";

    @Inject
    private FileHelper fileHelper;
    @Inject
    private NetworkHelper networkHelper;
    @Inject
    private NotificationManager notificationManager;
    @Inject
    private ContextToast contextToast;

    /**
     * Set only while the service is bound; null before the first connection and after a
     * disconnect, in which case sendMsgToService silently drops messages.
     */
    private Messenger serviceMessenger;

    private TextView button;
    private TextView progress;
    private LinearLayout downloadChannelList;

    private LayoutInflater inflater;
    /**
     * Passed as replyTo on every outgoing message so the service can post updates back to the
     * handler created in onCreate.
     */
    private Messenger incomingMessenger;
    // ProcessItem和downloadChannelList的子View的映射关系
    private Map<ProcessItem, Integer> processItemToIndex;

    private ServiceConnection connection;
    private AddProcessItemsTask addProcessItemsTask;
    /**
     * Set in onDestroy so a load task finishing after destruction does not bind to the service.
     */
    private boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_download);
        button = (TextView) findViewById(R.id.button);
        progress = (TextView) findViewById(R.id.progress);
        downloadChannelList = (LinearLayout) findViewById(R.id.channel_list);

        initTopBar();

        inflater = LayoutInflater.from(this);
        processItemToIndex = new LinkedHashMap<ProcessItem, Integer>();

        addProcessItemsTask = new AddProcessItemsTask(this);
        // false means first load: the task will bind to the service rather than ask it to restart.
        addProcessItemsTask.execute(false);
        updateTotalProgress(0);

        // Created during onCreate, so the Handler runs on the main thread and may touch views
        // directly.
        incomingMessenger = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {

                if (msg.what == R.id.offline_download_msg_update_progress) {
                    Bundle bundle = msg.getData();
                    // Without the app class loader, ProcessItem parcelables in the bundle may fail
                    // to unmarshal.
                    bundle.setClassLoader(getClassLoader());
                    updateTotalProgress(bundle.getFloat(EXTRA_TOTAL));
                    ProcessItem processItem = bundle.getParcelable(EXTRA_PROCESS_ITEM);
                    if (null != processItem) {
                        float progress = bundle.getFloat(EXTRA_PROGRESS);
                        Integer index = processItemToIndex.get(processItem);
                        if (null == index) {
                            logger.w("processItemToIndex doesn't contain key: " + processItem);
                            return;
                        }
                        View view = downloadChannelList.getChildAt(index);
                        TextView itemButton = (TextView) view.findViewById(R.id.button);
                        // A null tag also counts as working; only an explicit false (completed,
                        // canceled or unfinished) suppresses further updates for the row.
                        if (!Boolean.FALSE.equals(itemButton.getTag(R.id.process_item_working_tag))) {
                            TextView itemProcess = (TextView) view.findViewById(R.id.progress);
                            itemProcess.setText(Utils.getPercentage(progress) + "%");
                            // On completion the percentage text is cleared, a tick is shown and
                            // the row is marked not working, so late progress messages for it are
                            // ignored.
                            if (Utils.isComplete(progress)) {
                                itemProcess.setText(null);
                                itemButton.setCompoundDrawablesWithIntrinsicBounds(themeMode.isDayMode() ? R.drawable.ic_tick
                                        : R.drawable.ic_tick_night, 0, 0, 0);
                                itemButton.setTag(R.id.process_item_working_tag, false);
                            }
                        }
                    }
                } else if (msg.what == R.id.offline_download_msg_unfinished) {
                    Bundle bundle = msg.getData();
                    bundle.setClassLoader(getClassLoader());
                    ProcessItem processItem = bundle.getParcelable(EXTRA_PROCESS_ITEM);
                    Integer index = processItemToIndex.get(processItem);
                    if (null == index) {
                        logger.w("processItemToIndex doesn't contain key: " + processItem);
                        return;
                    }
                    View view = downloadChannelList.getChildAt(index);
                    TextView itemButton = (TextView) view.findViewById(R.id.button);
                    // The total is only refreshed here when the row was still working, so a repeat
                    // of this message for an already-settled row changes nothing.
                    if (!Boolean.FALSE.equals(itemButton.getTag(R.id.process_item_working_tag))) {
                        updateTotalProgress(bundle.getFloat(EXTRA_TOTAL));
                        itemButton.setTag(R.id.process_item_working_tag, false);
                        itemButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        itemButton.setText(R.string.unfinished);
                    }
                } else if (msg.what == R.id.offline_download_msg_sync) {
                    Bundle bundle = msg.getData();
                    bundle.setClassLoader(getClassLoader());
                    List<ProcessItem> processItems = bundle.getParcelableArrayList("processItems");
                    List<ProcessItem> canceledProcessItems = bundle.getParcelableArrayList(EXTRA_CANCELED_PROCESS_ITEMS);
                    List<ProcessItem> unfinishedProcessItems = bundle.getParcelableArrayList(EXTRA_UNFINISHED_PROCESS_ITEMS);
                    // Items the client knows about, minus those the service still has pending,
                    // canceled or unfinished, are the ones the service has already completed.
                    // Example: client A,B,C,D; pending [A], canceled [B], unfinished [C] leaves
                    // [D], which gets a tick.
                    List<ProcessItem> finishedItems = new ArrayList<ProcessItem>(processItemToIndex.keySet());
                    finishedItems.removeAll(processItems);
                    finishedItems.removeAll(canceledProcessItems);
                    finishedItems.removeAll(unfinishedProcessItems);
                    // 服务端完成而客户端没有完成的ProcessItem，客户端作相应的处理
                    updateItemBtnStates(finishedItems, themeMode.isDayMode() ? R.drawable.ic_tick
                            : R.drawable.ic_tick_night, 0);
                    updateItemBtnStates(canceledProcessItems, 0, R.string.canceled);
                    updateItemBtnStates(unfinishedProcessItems, 0, R.string.unfinished);
                    updateTotalProgress(bundle.getFloat(EXTRA_TOTAL));
                } else if (msg.what == R.id.offline_download_msg_start_timing_download) {
                    // The service has begun a scheduled download. The button tag is null until
                    // setStartButton first runs, so this only flips the UI when the button
                    // currently shows "not started".
                    Boolean started = (Boolean) button.getTag();
                    if (null != started && !started) {
                        setStartButton(true);
                        updateProcessItemStates(false);
                    }
                } else {
                    super.handleMessage(msg);
                }
            }
        });
    }

    @Override
    protected int getNightTheme() {
        return R.style.OfflineDownloadActivityNight;
    }

    @Override
    protected void onResume() {
        // Returning to the screen dismisses the notice about a skipped scheduled download.
        notificationManager.cancel(R.id.timing_offline_download_skipped);
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Reopening through a new intent dismisses the download-finished notification.
        notificationManager.cancel(R.id.notify_offline_download_finished);
        super.onNewIntent(intent);
    }

    /**
     * Puts every listed row into a settled state: the working tag becomes false, the drawable is
     * replaced, and the text changes only when textResId is non-zero. Items without a row are
     * logged and skipped.
     */
    private void updateItemBtnStates(List<ProcessItem> processItems, int btnBgResId, int textResId) {
        for (ProcessItem items : processItems) {
            Integer index = processItemToIndex.get(items);
            if (null == index) {
                logger.w(items + " has been removed from user subscriptions.");
                continue;
            }
            View view = downloadChannelList.getChildAt(index);
            TextView itemButton = (TextView) view.findViewById(R.id.button);
            itemButton.setTag(R.id.process_item_working_tag, false);
            itemButton.setCompoundDrawablesWithIntrinsicBounds(btnBgResId, 0, 0, 0);
            if (0 != textResId) {
                itemButton.setText(textResId);
            }
        }
    }

    protected int getCurrentDownloadChannelCount() {
        return downloadChannelList.getChildCount();
    }

    /**
     * Reads the first file name of extra_undeletable_filenames and deserializes it with the
     * subclass's type reference.
     */
    protected List<T> getDownloadChannels() throws Exception {
        return fileHelper.read(
                getResources().getStringArray(R.array.extra_undeletable_filenames)[0],
                getChannelsTypeRef());
    }

    /**
     * addView appends, so callers must pass index equal to getCurrentDownloadChannelCount() or
     * later getChildAt lookups will hit the wrong row. New rows start with the working tag true.
     */
    protected void addItem(int index, ProcessItem item, int backgroundResId) {
        View view = inflater.inflate(R.layout.progress_view_item, downloadChannelList, false);
        view.setBackgroundResource(backgroundResId);
        int padding = getResources().getDimensionPixelSize(R.dimen.more_bg_item_padding);
        view.setPadding(padding, padding, 0, padding);
        ((TextView) view.findViewById(R.id.title)).setText(item.getName());

        View itemButton = view.findViewById(R.id.button);
        itemButton.setTag(R.id.process_item_tag, item);
        itemButton.setTag(R.id.process_item_working_tag, true);
        downloadChannelList.addView(view);
        processItemToIndex.put(item, index);
    }

    /**
     * Reaching completion resets the main button to its "start" state.
     */
    private void updateTotalProgress(float value) {
        progress.setText(Utils.getPercentage(value) + "%");
        if (Utils.isComplete(value)) {
            setStartButton(false);
        }
    }

    private void sendMsgToService(Message msg) {
        if (null != serviceMessenger) {
            try {
                // replyTo is set on every message so the service always has the current reply
                // channel.
                msg.replyTo = incomingMessenger;
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                logger.e(e);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On RESULT_OK the service is told to stop, the rows and mapping are cleared, and the list
        // is reloaded with restartService true. That path skips binding and adds the restart extra
        // to the service intent.
        if (resultCode == RESULT_OK) {
            sendMsgToService(Message.obtain(null, R.id.offline_download_msg_stop_downloading));
            downloadChannelList.removeAllViews();
            processItemToIndex.clear();
            addProcessItemsTask.execute(true);
        }
    }

    protected abstract void initTopBar();
    protected abstract ProcessItem create(T channel);
    protected abstract TypeReference<List<T>> getChannelsTypeRef();
    protected abstract void initDownloadList(Map<ProcessItem, Boolean> processItemToDownloadState, List<T> channels);
    protected abstract Intent createDownloadServiceIntent();

    /**
     * call builds the filtered channel list and caches the saved states in a field for onSuccess;
     * execute(boolean) records whether this is a reload before running.
     */
    private class AddProcessItemsTask extends ProgressAsyncTask<List<T>> {
        private Map<ProcessItem, Boolean> processItemToDownloadState;
        private boolean restartService;

        protected AddProcessItemsTask(Context context) {
            super(context);
        }

        @Override
        public List<T> call() throws Exception {
            List<T> downloadChannels = getDownloadChannels();

            // Saved per-item switches; the stored map is looked up with ProcessItem keys, so
            // lookups depend on ProcessItem equality.
            processItemToDownloadState = prefHelper.get(
                    new TypeReference<Map<ProcessItem, Boolean>>() {},
                    "offline_download_channel_state",
                    new HashMap<ProcessItem, Boolean>());
            Iterator<T> iter = downloadChannels.iterator();
            while (iter.hasNext()) {
                // Only an explicit false removes a channel; channels missing from the saved map,
                // or set to true, are kept.
                if (Boolean.FALSE.equals(processItemToDownloadState.get(create(iter.next())))) {
                    iter.remove();
                }
            }
            return downloadChannels;
        }

        @Override
        protected void onSuccess(List<T> channels) throws Exception {
            initDownloadList(processItemToDownloadState, channels);
            // With no rows added, the total is shown as 0%.
            if (processItemToIndex.keySet().isEmpty()) {
                updateTotalProgress(0);
            }

            // 首次加载时绑定后台服务以接收后台服务发来的消息
            if (!restartService && !destroyed) {
                connection = new ServiceConnection() {
                    public void onServiceDisconnected(ComponentName name) {
                        serviceMessenger = null;
                    }

                    // On connect the activity registers itself as a client, then enables the main
                    // button as "stop" if any rows exist. Otherwise it shows "start", which
                    // startOrStopDownload ignores while the list is empty.
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        serviceMessenger = new Messenger(service);

                        sendMsgToService(Message
                                .obtain(null, R.id.offline_download_msg_register_client));
                        setStartButton(!processItemToIndex.keySet().isEmpty());
                    }
                };
                bindService(createDownloadServiceIntent(), connection, Context.BIND_AUTO_CREATE);
            } else {
                setStartButton(!processItemToIndex.keySet().isEmpty());
            }

            // The service is started after binding on every load, carrying the current items; a
            // reload also sets the restartService flag.
            Intent intent = createDownloadServiceIntent();
            intent.putParcelableArrayListExtra("processItems", new ArrayList<ProcessItem>(processItemToIndex.keySet()));
            if (restartService) {
                intent.putExtra("restartService", true);
            }
            startService(intent);
        }

        @Override
        protected void processOwnException(Exception e) throws RuntimeException {
            contextToast.show(R.string.toast_load_error, 0);
        }

        public void execute(boolean restartService) {
            this.restartService = restartService;
            execute();
        }
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        // Unregistering is sent before unbinding, while the messenger can still reach the service.
        sendMsgToService(Message.obtain(null, R.id.offline_download_msg_unregister_client));
        if (null != connection) {
            unbindService(connection);
        }
        super.onDestroy();
    }

    /**
     * Only acts while connected and while the row is still working, so a second tap or a tap on a
     * completed row does nothing. The row shows "canceled" at once, and the service is told to
     * cancel that item.
     */
    public void onCancel(View view) {
        if (null != serviceMessenger && !Boolean.FALSE.equals(view.getTag(R.id.process_item_working_tag))) {
            ProcessItem processItem = (ProcessItem) view.getTag(R.id.process_item_tag);
            view.setTag(R.id.process_item_working_tag, false);
            View parent = downloadChannelList.getChildAt(processItemToIndex.get(processItem));
            ((TextView) parent.findViewById(R.id.progress)).setText(null);
            ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            ((TextView) view).setText(R.string.canceled);
            Message msg = Message.obtain(null, R.id.offline_download_msg_cancel_subscription);
            Bundle bundle = new Bundle();
            bundle.putParcelable(EXTRA_PROCESS_ITEM, processItem);
            msg.setData(bundle);
            sendMsgToService(msg);
        }
    }

    public void startOrStopDownload(View view) {
        // The tag is null until setStartButton has run, for example before the service connects;
        // taps are ignored then.
        Boolean preStarted = (Boolean) view.getTag();
        if (null != preStarted) {
            // Stopping tells the service, shows "start", then marks every still-working row as
            // canceled.
            if (preStarted) {
                sendMsgToService(Message.obtain(null, R.id.offline_download_msg_stop_downloading));
                setStartButton(false);
            } else {
                // Starting needs at least one row and a network connection; either failure returns
                // before any state changes.
                if (processItemToIndex.keySet().isEmpty()) {
                    return;
                } else if (!networkHelper.isConnected()) {
                    contextToast.show(R.string.network_error, 0);
                    return;
                }

                Message msg = Message.obtain(null, R.id.offline_download_msg_start_to_download);
                Bundle bundle = new Bundle();
                // The whole current item list is sent, so previously canceled rows are requested
                // again.
                bundle.putParcelableArrayList("processItems", new ArrayList<ProcessItem>(processItemToIndex.keySet()));
                msg.setData(bundle);
                sendMsgToService(msg);
                setStartButton(true);
            }
            // 开始下载时进度清零
            if (!preStarted) {
                updateTotalProgress(0);
            }
            // true marks working rows canceled; false resets every row to working with the discard
            // icon.
            updateProcessItemStates(preStarted);
        }
    }

    private void setStartButton(boolean started) {
        // The Boolean tag stored here is the state read by startOrStopDownload and by the
        // scheduled-download branch.
        button.setText(started ? R.string.stop_downlaoding : R.string.start_to_downlaod);
        if (started) {
            SkinUtil.updateViewBackgroundResource(button,
                    R.drawable.ic_btn_state_2_bg,
                    R.drawable.ic_btn_state_2_bg_night, themeMode);
        } else {
            SkinUtil.updateViewBackgroundResource(button,
                    R.drawable.ic_btn_state_1_bg,
                    R.drawable.ic_btn_state_1_bg_night, themeMode);
        }
        button.setTag(started);
    }

    /**
     * Runs over every row. With preStarted true, rows still working show "canceled" while
     * already-settled rows keep their look. With preStarted false, all rows are cleared and given
     * the discard icon. The working tag ends up as !preStarted for every row.
     */
    private void updateProcessItemStates(boolean preStarted) {
        for (Map.Entry<ProcessItem, Integer> e : processItemToIndex.entrySet()) {
            View view = downloadChannelList.getChildAt(e.getValue());
            TextView itemProcess = (TextView) view.findViewById(R.id.progress);
            TextView itemButton = (TextView) view.findViewById(R.id.button);
            if (preStarted) {
                if (Boolean.TRUE.equals(itemButton.getTag(R.id.process_item_working_tag))) {
                    itemProcess.setText(null);
                    itemButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    itemButton.setText(R.string.canceled);
                }
            } else {
                itemProcess.setText(null);
                itemButton.setText(null);
                itemButton.setCompoundDrawablesWithIntrinsicBounds(themeMode.isDayMode() ? R.drawable.ic_discard
                        : R.drawable.ic_discard_night, 0, 0, 0);
            }
            itemButton.setTag(R.id.process_item_working_tag, !preStarted);
        }
    }
}
