/*
 * Shows a channel's reader items in a pull-to-refresh list and lets the user refresh, load more,
 * shake or tap to guess, and move items to or from read-it-later or dislike them. One
 * LoadReaderItemsTask, built in onActivityCreated, does every load. Its onPreExecute and onFinally
 * hooks keep loadingReaderItems and loadCompleted up to date, show or hide the guess button and
 * the tips page, and dismiss any open popup. In the guess channel, the ids of visible items go to
 * a tracker after each load and whenever scrolling stops, and ids already sent are skipped. Popup
 * actions first animate a row out, then start a server task; the shake listener is registered in
 * onResume and removed in onPause.
 */
package com.qualeto.android.controller.fragment;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.RemoveArticleItemAnimationEndCallback;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.activity.ThemeContext;
import com.qualeto.android.controller.adapter.ItemInfoListAdapter;
import com.qualeto.android.controller.task.AddCollectionTask;
import com.qualeto.android.controller.task.DislikeTask;
import com.qualeto.android.controller.task.LoadReaderItemsTask;
import com.qualeto.android.controller.task.RemoveCollectionsTask;
import com.qualeto.android.controller.task.SendCustomReportTask;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.domain.ShakeLoadMode;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.domain.UnreadNotificationCount;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.SkinUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.GuessButton;
import com.qualeto.android.view.GuessDialog;
import com.qualeto.android.view.ReaderItemPopupDialog;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileReaderItemEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import roboguice.event.EventManager;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;
import roboguice.util.SafeAsyncTask;

/**
 * Serves as the ArticleInfoCreator for list positions and as the callback that redraws the
 * unread-notification badge.
 */
public class ReaderListFragment extends ThemeRoboFragment implements ArticleInfoCreator, NotificationUpdateCallback {
    private static final Logger logger = new Logger(ReaderListFragment.class);

    @InjectView(R.id.reader_list)
    private XListView readerList;

    @Inject
    private PreferencesHelper prefHelper;
    private ItemInfoListAdapter readerListAdapter;

    @Inject
    private ImageLoader imageLoader;
    /* Event manager assigned by Guice */
    @Inject
    private EventManager eventManager;
    @InjectView(R.id.top_bar_title)
    private TextView title;
    @InjectView(R.id.top_bar_progress)
    private ImageView topBarProgressView;
    @InjectView(R.id.guess_button)
    private GuessButton guessButton;
    @InjectView(R.id.notice)
    private ImageView noticeView;

    /**
     * Created once in onActivityCreated and reused for every load mode and channel, so callers
     * cancel it before starting a channel switch.
     */
    private LoadReaderItemsTask loadReaderItemsTask;
    private RemoveCollectionsTask removeCollectionsTask;
    private AddCollectionTask addCollectionTask;
    /**
     * Built on the first removal and then reused for every later row removal.
     */
    private RemoveArticleItemAnimationEndCallback animationEndCallback;
    /**
     * The three popup menus are built lazily, one per channel kind, and kept for reuse until
     * invalidateDialogs drops them.
     */
    private ReaderItemPopupDialog readLaterAndDislikePopupDialog;
    private ReaderItemPopupDialog readLaterPopupDialog;
    private ReaderItemPopupDialog deletePopupDialog;

    private GuessDialog guessDialog;
    //tracking
    private TrackItemsTask trackItemsTask;
    //tips page
    private LinearLayout tipsPage;
    private ImageView tipIcon;
    private LinearLayout tipItems;
    private TextView addSomeSubscriptionsTip;
    private TextView linkToWeiboTip;
    private TextView likeSomeArticlesTip;

    /**
     * Set by updateContent; decides which popup, tips layout and tracking apply, and whether shake
     * guessing may be enabled.
     */
    private ChannelItem currentChannel;
    /**
     * True from the load task's onPreExecute until its onFinally, and read by refreshListView so a
     * pull refresh is not faked during a load.
     */
    private boolean loadingReaderItems;
    /**
     * Only ever set to true in the code shown, by the first finished load, and never reset.
     */
    private boolean loadCompleted;
    private ShakeLoadMode shakeLoadMode;
    @Inject
    private SensorManager sensorManager;
    @Inject
    private HttpHelper httpHelper;
    private ShakeListener shakeListener;
    /**
     * Defaults to false, so a shake does nothing until enableShakeGuess runs while the guess
     * channel is current.
     */
    private boolean shakeGuessEnabled;

    @InjectResource(R.anim.remove_reader_item_to_right)
    private Animation dislikeAnimation;
    private DislikeTask dislikeTask;
    @InjectResource(R.anim.remove_reader_item_to_left)
    private Animation readerLaterAnimation;

    /**
     * Tells whether at least one load has reached onFinally.
     */
    public boolean loadCompleted() {
        return loadCompleted;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without a parent, so the layout's root layout params are not applied against
        // the container.
        return inflater.inflate(R.layout.fragment_reader_list, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Stopping a guess also cancels the shared load task; an UnsupportedOperationException
        // from cancel is swallowed, as in updateContent.
        guessDialog = new GuessDialog(getActivity(), guessButton, readerList, prefHelper) {
            @Override
            public void stopGuessing(boolean stopDirectly) {
                super.stopGuessing(stopDirectly);
                try {
                    loadReaderItemsTask.cancel(true);
                } catch (UnsupportedOperationException e) {
                    // ignored
                }
            }
        };

        trackItemsTask = new TrackItemsTask();

        shakeListener = new ShakeListener();

        readerListAdapter = new ItemInfoListAdapter(getActivity(), this.imageLoader);
        readerList.setAdapter(readerListAdapter);

        loadReaderItemsTask = new LoadReaderItemsTask(getActivity(), readerList, topBarProgressView, guessDialog) {
            @Override
            protected void onPreExecute() throws Exception {
                // In GUESS mode the guess button stays visible; any other mode hides it until
                // onFinally decides again.
                if (loadMode != LoadMode.GUESS) {
                    guessButton.setVisibility(View.GONE);
                }
                super.onPreExecute();
                loadingReaderItems = true;
                // An earlier empty result may have shown the tips page, and the new load must not
                // stay hidden behind it.
                if (tipsPage != null && tipsPage.isShown()) {
                    tipsPage.setVisibility(View.GONE);
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                loadCompleted = true;
                loadingReaderItems = false;

                // Assumes the fragment is attached to a MainActivity; the cast fails for any other
                // host.
                MainActivity mainActivity = (MainActivity) ReaderListFragment.this.getActivity();
                mainActivity.showSecondaryMenuOnFirst();
                mainActivity.handlePushNotification(ReaderListFragment.this.getArguments());

                // A non-empty guess channel gets its visible ids tracked. Only LOADMORE keeps the
                // already-tracked set; refresh and guess loads clear it, so those ids can be sent
                // again.
                if (ChannelItem.GUESS.equals(currentChannel) && !readerListAdapter.isEmpty()) {
                    guessButton.setVisibility(View.VISIBLE);
                    trackItemsTask.execute(getTrackItemIds(ReaderListFragment.this.readerList), loadMode != LoadMode.LOADMORE);
                } else if (readerListAdapter.isEmpty() && (channel.equals(ChannelItem.GUESS) || channel.equals(ChannelItem.READ_IT_LATER))) {
                    showTipsPage();
                    guessButton.setVisibility(View.GONE);
                }
                // The list behind these popups has just changed, so the item index any of them
                // holds may now point at a different row.
                if (readLaterAndDislikePopupDialog != null && readLaterAndDislikePopupDialog.isShowing()) {
                    readLaterAndDislikePopupDialog.dismiss();
                }
                if (deletePopupDialog != null && deletePopupDialog.isShowing()) {
                    deletePopupDialog.dismiss();
                }
                if (readLaterPopupDialog != null && readLaterPopupDialog.isShowing()) {
                    readLaterPopupDialog.dismiss();
                }
            }
        };

        readerList.setOnRefreshListener(new XListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadReaderItemsTask.execute(LoadReaderItemsTask.LoadMode.REFRESH);
            }
        });
        readerList.setOnLoadMoreListener(new XListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadReaderItemsTask.execute(LoadReaderItemsTask.LoadMode.LOADMORE);
            }
        });

        // Tracking happens only when the list settles to idle in the guess channel, so ids are not
        // posted on every scroll frame.
        readerList.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && ChannelItem.GUESS.equals(currentChannel)) {
                    // Passes false, so ids tracked since the last refresh are not posted again.
                    trackItemsTask.execute(getTrackItemIds((XListView) view), false);
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * Cancels any load in progress before starting one for the new channel. With clearChannelCache
     * the task's memory caches are emptied first, so items are fetched again rather than served
     * from memory.
     */
    public void updateContent(ChannelItem channel, LinkedHashSet<String> readItemIds, boolean clearChannelCache) {
        this.currentChannel = channel;
        title.setText(channel.getName());
        try {
            loadReaderItemsTask.cancel(true);
        } catch (UnsupportedOperationException e) {
            // ignored
        }
        if (clearChannelCache) {
            loadReaderItemsTask.clearMemoryCaches();
        }
        loadReaderItemsTask.execute(channel);
        // The read ids are handed to the adapter after the load starts, so rows drawn later can
        // mark read items.
        readerListAdapter.setReadItemIds(readItemIds);
    }

    public void addReadItemId(String readItemId) {
        readerListAdapter.addReadItemId(readItemId);
    }

    @Override
    public ArticleInfo createArticleInfo(int position) {
        // Returns null for a position past the last entry, such as a footer row, instead of
        // throwing.
        List<MobileReaderItemEntry> entries = readerListAdapter.getReaderModule().getItemEntries();
        if (position >= entries.size()) {
            return null;
        }
        return new ArticleInfo(entries.get(position));
    }

    /**
     * A fake pull refresh is started only when no load is running, so two loads never overlap
     * through this path.
     */
    public void refreshListView() {
        if (!loadingReaderItems) {
            readerList.fakePullRefresh();
        }
    }

    public void guess() {
        loadReaderItemsTask.execute(LoadReaderItemsTask.LoadMode.GUESS);
    }

    public void clickOnItemMenu(View view) {
        // The menu view's tag must hold the item's adapter index as an Integer; any other tag
        // makes this cast throw.
        int articleItemIndex = (Integer) view.getTag();
        MobileReaderItemEntry itemEntry = readerListAdapter.getItem(articleItemIndex);
        String articleId = itemEntry.getItem().getId();
        // The popup depends on the channel: guess offers read-later and dislike, read-it-later
        // offers delete, and every other channel offers read-later only.
        if (ChannelItem.GUESS.equals(currentChannel)) {
            if (readLaterAndDislikePopupDialog == null) {
                readLaterAndDislikePopupDialog = new ReaderItemPopupDialog(getActivity(),
                        Arrays.asList(R.string.grid_popup_item_name_read_it_later, R.string.grid_popup_item_name_dislike),
                        eventManager) {
                    @Override
                    protected void onPopupItemClicked(View itemView, int position) {
                        // The tag on the tapped popup row holds the string resource id of its
                        // label, which is how the chosen action is told apart.
                        int popupItem = getTagContent(itemView);
                        if (popupItem == R.string.grid_popup_item_name_read_it_later) {
                            addToReadLater(this.articleItemIndex, this.articleId);
                        } else if (popupItem == R.string.grid_popup_item_name_dislike) {
                            // The row is animated away before the dislike request is sent; the
                            // DislikeTask is built on the first dislike and reused.
                            removeItem(this.articleItemIndex, dislikeAnimation);
                            if (dislikeTask == null) {
                                dislikeTask = new DislikeTask(ReaderListFragment.this.getActivity());
                            }
                            dislikeTask.execute(this.articleId);
                        }
                    }
                };
            }
            showItemPopupDialog(readLaterAndDislikePopupDialog, view, articleItemIndex, articleId);
        } else if (ChannelItem.READ_IT_LATER.equals(currentChannel)) {
            if (deletePopupDialog == null) {
                deletePopupDialog = new ReaderItemPopupDialog(getActivity(),
                        Arrays.asList(R.string.delete_article), eventManager) {

                    @Override
                    protected void onPopupItemClicked(View view, int position) {
                        removeFromReadLater(this.articleItemIndex, this.articleId);
                    }
                };
            }
            showItemPopupDialog(deletePopupDialog, view, articleItemIndex, articleId);
        } else {
            if (readLaterPopupDialog == null) {
                readLaterPopupDialog = new ReaderItemPopupDialog(getActivity(),
                        Arrays.asList(R.string.read_it_later), eventManager) {
                    @Override
                    protected void onPopupItemClicked(View view, int position) {
                        addToReadLater(this.articleItemIndex, this.articleId);
                    }
                };
            }
            showItemPopupDialog(readLaterPopupDialog, view, articleItemIndex, articleId);
        }
    }

    /**
     * Removes the row with the dislike animation and asks the server to remove the article from
     * the current channel's collection.
     */
    public void removeFromReadLater(int articleItemIndex, String articleId) {
        removeItem(articleItemIndex, dislikeAnimation);
        if (removeCollectionsTask == null) {
            removeCollectionsTask = new RemoveCollectionsTask(getActivity());
        }
        removeCollectionsTask.execute(currentChannel.getId(), articleId);
    }

    private void addToReadLater(int articleItemIndex, String articleId) {
        // The row slides out with the read-later animation, then the article is added to the
        // collection named by the read-it-later string resource.
        removeItem(articleItemIndex, readerLaterAnimation);
        if (addCollectionTask == null) {
            addCollectionTask = new AddCollectionTask(getActivity());
        }
        addCollectionTask.execute(articleId, getString(R.string.read_it_later));
    }

    private void showItemPopupDialog(ReaderItemPopupDialog popupDialog, View view, int articleItemIndex, String articleId) {
        popupDialog.show(view, articleItemIndex, articleId);
    }

    @Override
    protected void updateSkins(ThemeMode themeMode) {
        readerList.updateSkins(themeMode);
        // Each SkinUtil call is given a day resource and a night resource and picks one by
        // themeMode.
        SkinUtil.updateViewBackgroundColor(getView().findViewById(R.id.container), R.color.list_bg_color, R.color.list_bg_color_night, themeMode);
        SkinUtil.updateViewBackgroundColor(getView().findViewById(R.id.top_bar), R.color.top_bar_bg_color, R.color.top_bar_bg_color_night, themeMode);
        SkinUtil.updateViewBackgroundResource(getView().findViewById(R.id.channel_list_menu), R.drawable.top_bar_image_btn_bg, R.drawable.top_bar_image_btn_bg_night, themeMode);
        SkinUtil.updateViewBackgroundResource(getView().findViewById(R.id.community_center_menu), R.drawable.top_bar_image_btn_bg, R.drawable.top_bar_image_btn_bg_night, themeMode);
        SkinUtil.updateImageResource((ImageView) getView().findViewById(R.id.channel_list_menu), R.drawable.ic_top_bar_menu, R.drawable.ic_top_bar_menu_night, themeMode);
        SkinUtil.updateImageResource((ImageView) getView().findViewById(R.id.community_center_menu), R.drawable.ic_top_bar_community_center, R.drawable.ic_top_bar_community_center_night, themeMode);

        SkinUtil.updateViewBackgroundResource(getView().findViewById(R.id.top_bar_title_layout), R.drawable.top_bar_title_bg, R.drawable.top_bar_title_bg_night, themeMode);
        SkinUtil.updateTextColor(title, R.color.reader_fragment_top_bar_title, R.color.reader_fragment_top_bar_title_night, themeMode);
        SkinUtil.updateImageResource(topBarProgressView, R.drawable.ic_progress, R.drawable.ic_progress_night, themeMode);

        SkinUtil.updateViewBackgroundResource(guessButton, R.drawable.ic_guess_btn, R.drawable.ic_guess_btn_night, themeMode);

        // The cached popups are dropped so the next menu tap builds new ones after a theme change.
        invalidateDialogs();

        // When the tips page is showing, only its views are reskinned; otherwise the adapter is
        // told to redraw its rows.
        if (tipsPage != null && tipsPage.getVisibility() == View.VISIBLE) {
            updateTipsPageSkins(themeMode);
        } else {
            readerListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Dismisses each cached popup and clears its field, so clickOnItemMenu rebuilds it on the next
     * tap.
     */
    private void invalidateDialogs() {
        if (readLaterAndDislikePopupDialog != null) {
            readLaterAndDislikePopupDialog.dismiss();
            readLaterAndDislikePopupDialog = null;
        }
        if (deletePopupDialog != null) {
            deletePopupDialog.dismiss();
            deletePopupDialog = null;
        }
        if (readLaterPopupDialog != null) {
            readLaterPopupDialog.dismiss();
            readLaterPopupDialog = null;
        }
    }

    /**
     * The guess channel's tips page has three tip items, each with a background, left and right
     * drawables and a text color; the read-it-later page changes only its icon.
     */
    private void updateTipsPageSkins(ThemeMode themeMode) {
        SkinUtil.updateViewBackgroundColor(tipsPage, R.color.reader_fragment_tips_page_bg, R.color.reader_fragment_tips_page_bg_night, themeMode);
        if (ChannelItem.GUESS.equals(currentChannel)) {
            SkinUtil.updateImageResource(tipIcon, R.drawable.tip_for_empty_recommendation, R.drawable.tip_for_empty_recommendation_night, themeMode);

            SkinUtil.updateViewBackgroundResource(addSomeSubscriptionsTip, R.drawable.tip_item_bg, R.drawable.tip_item_bg_night, themeMode);
            SkinUtil.updateViewBackgroundResource(linkToWeiboTip, R.drawable.tip_item_bg, R.drawable.tip_item_bg_night, themeMode);
            SkinUtil.updateViewBackgroundResource(likeSomeArticlesTip, R.drawable.tip_item_bg, R.drawable.tip_item_bg_night, themeMode);

            SkinUtil.updateCompoundDrawablesWithIntrinsicBounds(addSomeSubscriptionsTip,
                    R.drawable.tip_add, R.drawable.tip_add_night, 0, 0,
                    R.drawable.tip_forward, R.drawable.tip_forward_night, 0, 0, themeMode);
            SkinUtil.updateCompoundDrawablesWithIntrinsicBounds(linkToWeiboTip,
                    R.drawable.tip_bind, R.drawable.tip_bind_night, 0, 0,
                    R.drawable.tip_forward, R.drawable.tip_forward_night, 0, 0, themeMode);
            SkinUtil.updateCompoundDrawablesWithIntrinsicBounds(likeSomeArticlesTip,
                    R.drawable.tip_like, R.drawable.tip_like_night, 0, 0,
                    R.drawable.tip_forward, R.drawable.tip_forward_night, 0, 0, themeMode);

            SkinUtil.updateTextColor(addSomeSubscriptionsTip, R.color.reader_fragment_tips_item_text, R.color.reader_fragment_tips_item_text_night, themeMode);
            SkinUtil.updateTextColor(linkToWeiboTip, R.color.reader_fragment_tips_item_text, R.color.reader_fragment_tips_item_text_night, themeMode);
            SkinUtil.updateTextColor(likeSomeArticlesTip, R.color.reader_fragment_tips_item_text, R.color.reader_fragment_tips_item_text_night, themeMode);
        } else {
            SkinUtil.updateImageResource(tipIcon, R.drawable.tip_for_empty_read_it_later, R.drawable.tip_for_empty_read_later_it_night, themeMode);
        }
    }

    @Override
    public void onResume() {
        // The shake mode is read from preferences on each resume, so a change made in settings
        // takes effect the next time this fragment comes back.
        shakeLoadMode = prefHelper.get(ShakeLoadMode.class, R.id.shake_setting_mode, ShakeLoadMode.CLOSE_SHAKE);
        if (shakeLoadMode != ShakeLoadMode.CLOSE_SHAKE) {
            // The accelerometer is registered only when shaking is not turned off in settings.
            sensorManager.registerListener(shakeListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // Always unregisters, whether or not onResume registered the listener, so no sensor events
        // arrive while paused.
        sensorManager.unregisterListener(shakeListener);
        super.onPause();
    }

    public boolean isEmpty() {
        return readerListAdapter.isEmpty();
    }

    /**
     * Detects a shake from accelerometer readings and starts a guess load when one is found.
     */
    private class ShakeListener implements SensorEventListener {
        /**
         * A running low-pass estimate of gravity per axis; motion holds the reading with that
         * estimate subtracted.
         */
        private float[] gravity = new float[3];
        private float[] motion = new float[3];
        /**
         * Smoothing factor: each new gravity value keeps 80% of the old estimate and takes 20% of
         * the new reading.
         */
        private final float alpha = 0.8f;
        /**
         * Starts at 0, so the first event gives a huge span and the shake test's ratio comes out
         * near zero.
         */
        private long lastTime;
        private long now;
        private float lastMotionX;
        private float lastMotionY;
        private float lastMotionZ;

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent ev) {
            // Readings are ignored while the guess dialog is showing, so shaking cannot start a
            // second guess during one.
            if (!guessDialog.isShowing()) {
                int type = ev.sensor.getType();
                float[] values = ev.values;
                // The filter is updated before the sensor type is checked, but the shake test
                // below runs only for accelerometer events.
                gravity[0] = alpha * gravity[0] + (1 - alpha) * values[0];
                gravity[1] = alpha * gravity[1] + (1 - alpha) * values[1];
                gravity[2] = alpha * gravity[2] + (1 - alpha) * values[2];
                motion[0] = values[0] - gravity[0];
                motion[1] = values[1] - gravity[1];
                motion[2] = values[2] - gravity[2];
                if (type == Sensor.TYPE_ACCELEROMETER) {
                    now = System.currentTimeMillis();
                    // Readings are compared at most every 150 ms, and only after more than 150 ms
                    // have passed since the last comparison.
                    if ((now - lastTime) > 150) {
                        long span = now - lastTime;
                        lastTime = now;
                        // The change in summed motion over the span is scaled by 10000 and tested
                        // against 700, about 0.07 per millisecond. For example, a change of 15
                        // over 200 ms gives 15 / 200 * 10000 = 750 and triggers a guess, while a
                        // change of 2 gives 100 and does not.
                        if (Math.abs(motion[0] + motion[1] + motion[2] - lastMotionX - lastMotionY - lastMotionZ) / span * 10000 > 700
                                && loadReaderItemsTask != null
                                && shakeGuessEnabled) {
                            guess();
                        }
                        // The last motion is stored whether or not a guess was started, so each
                        // comparison measures only the latest interval.
                        lastMotionX = motion[0];
                        lastMotionY = motion[1];
                        lastMotionZ = motion[2];
                    }
                }
            }
        }
    }

    public void disableShakeGuess() {
        shakeGuessEnabled = false;
    }

    public void enableShakeGuess() {
        // Shake guessing is on only while the guess channel is current; in any other channel this
        // sets it to false.
        shakeGuessEnabled = ChannelItem.GUESS.equals(currentChannel);
    }

    @Override
    public void updateNotificationCount() {
        Activity activity = getActivity();
        // No activity means the fragment is detached, and the application object holding the
        // unread count cannot be reached.
        if (activity == null) {
            logger.w("Skip notification count update because current fragment is detached from activity.");
        } else {
            UnreadNotificationCount unreadCount = ((MainApplication) activity.getApplication()).getUnreadNotificationCount();
            Utils.setVisibilityByCount(noticeView, unreadCount.getAllNotificationCount());
        }
    }

    private List<String> getTrackItemIds(XListView itemInfoListView) {
        List<String> itemIds = new ArrayList<String>();
        // The list wraps the item adapter in a HeaderViewListAdapter, so the item adapter is
        // unwrapped first.
        HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) itemInfoListView.getAdapter();
        ItemInfoListAdapter adapter = (ItemInfoListAdapter) headerViewListAdapter.getWrappedAdapter();
        if (adapter == null) {
            // If no item adapter is wrapped, a custom report with a NullPointerException is sent
            // and an empty list is returned.
            Map<String, Object> customData = new HashMap<String, Object>();
            customData.put("adapter", "ReaderListFragment->getTrackItemIds adapter:" + adapter);
            new SendCustomReportTask().execute(customData, new NullPointerException(getActivity().getPackageName() + ":ReaderListFragment.NullPointerException"), Thread.currentThread());
        } else {
            // List positions are shifted down by one to match the wrapped adapter's indices. For
            // example, visible positions 1 to 6 become indices 0 to 5, and a first position of 0
            // becomes -1 and is clamped to 0.
            int firstVisiblePos = itemInfoListView.getFirstVisiblePosition() - 1;
            int lastVisiblePos = itemInfoListView.getLastVisiblePosition() - 1;
            if (firstVisiblePos < 0) {
                firstVisiblePos = 0;
            }
            // The last index is capped at count - 1, so a visible footer row is never looked up.
            if (lastVisiblePos >= adapter.getCount()) {
                lastVisiblePos = adapter.getCount() - 1;
            }
            // The bound is inclusive, so the last visible index is collected. With indices 2
            // to 7, the ids of 2 to 7 are returned.
            for (int pos = firstVisiblePos; pos <= lastVisiblePos; pos++) {
                itemIds.add(adapter.getItem(pos).getItem().getId());
            }
        }
        return itemIds;
    }

    /**
     * Posts item ids to the tracker endpoint and remembers which ids were sent successfully, so
     * later calls skip them.
     */
    private class TrackItemsTask extends SafeAsyncTask<Void> {
        private List<String> itemIds;
        /**
         * Collects ids from every successful post; it is emptied only when execute is called with
         * resetTracker set.
         */
        private Set<String> trackedItemIds = new HashSet<String>();

        @Override
        public Void call() throws Exception {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("ids[]", itemIds);
            httpHelper.postNoResponse("tracker", params);
            return null;
        }

        @Override
        protected void onSuccess(Void t) throws Exception {
            // Ids count as tracked only after a successful post, so ids from a failed post are
            // sent again next time.
            trackedItemIds.addAll(itemIds);
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            // Network errors are dropped silently; every other exception goes to the default
            // handling.
            if (!(e instanceof HttpHelper.NetworkErrorException)) {
                super.onException(e);
            }
        }

        /**
         * Changes the caller's list in place by removing ids already tracked, and starts the
         * request only if any id is left. For example, with 2 to 7 visible and 2 to 4 already
         * tracked, only 5 to 7 are posted.
         */
        public void execute(List<String> itemIds, boolean resetTracker) {
            this.itemIds = itemIds;
            if (resetTracker) {
                trackedItemIds.clear();
            }
            itemIds.removeAll(trackedItemIds);
            if (!itemIds.isEmpty()) {
                execute(null);
            }
        }
    }

    private void removeItem(int articleItemIndex, final Animation anim) {
        // Converts the adapter index into a child index among the views on screen. With first list
        // position 3, which is adapter index 2, item 5 is child 5 - 2 = 3.
        int firstVisiblePosition = readerList.getFirstVisiblePosition() - 1;
        View view = readerList.getChildAt(articleItemIndex - firstVisiblePosition);

        if (animationEndCallback == null) {
            animationEndCallback = new RemoveArticleItemAnimationEndCallback() {
                @Override
                public void onAnimationEnd() {
                    // The entry is removed from the adapter's data only after the animation ends,
                    // and the adapter is then told to redraw.
                    readerListAdapter.getReaderModule().getItemEntries().remove(this.articleItemIndex);
                    readerListAdapter.notifyDataSetChanged();
                    // In read-it-later, an empty list brings up the tips page, and the channel's
                    // file cache is cleared so a reload does not bring back the removed item.
                    if (currentChannel.equals(ChannelItem.READ_IT_LATER)) {
                        if (readerListAdapter.isEmpty()) {
                            showTipsPage();
                        }
                        loadReaderItemsTask.clearFileCache(ChannelItem.READ_IT_LATER);
                    }
                }
            };
        }
        Utils.startRemoveArticleItemAnimation(view, anim, articleItemIndex, animationEndCallback);
    }

    private void showTipsPage() {
        // The stub is inflated on the first call only; later calls just make the inflated page
        // visible again.
        if (tipsPage == null) {
            ViewStub stub = (ViewStub) getView().findViewById(R.id.tips_page);
            tipsPage = (LinearLayout) stub.inflate();
            tipIcon = (ImageView) tipsPage.findViewById(R.id.tip_icon);
            tipItems = (LinearLayout) tipsPage.findViewById(R.id.tips);
            addSomeSubscriptionsTip = (TextView) tipItems.findViewById(R.id.tip_add_some_subscriptions);
            linkToWeiboTip = (TextView) tipItems.findViewById(R.id.tip_link_to_weibo);
            likeSomeArticlesTip = (TextView) tipItems.findViewById(R.id.tip_like_some_articles);
            // Consumes every touch so the list beneath the tips page gets none.
            tipsPage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });
        } else {
            tipsPage.setVisibility(View.VISIBLE);
        }

        // Only the guess channel shows the tip items; any other channel shows just the icon for an
        // empty read-it-later list.
        if (ChannelItem.GUESS.equals(currentChannel)) {
            tipItems.setVisibility(View.VISIBLE);
            tipIcon.setImageResource(R.drawable.tip_for_empty_recommendation);
        } else {
            tipItems.setVisibility(View.GONE);
            tipIcon.setImageResource(R.drawable.tip_for_empty_read_it_later);
        }

        ThemeMode themeMode = ((ThemeContext) getActivity()).themeMode();
        // The tips page is reskinned only when its theme tag differs from the current theme, and
        // the tag is then updated so the same theme is not applied twice.
        if (SkinUtil.shouldUpdateSkin(tipsPage, themeMode)) {
            updateTipsPageSkins(themeMode);
            SkinUtil.setTagOnView(tipsPage, themeMode);
        }
    }
}
