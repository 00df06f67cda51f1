/*
 * Shows the subscription channel menu: two fixed entries (guess-you-like and read-it-later) above
 * a ListView of subscribed channels. Loading starts only when both onActivityCreated has run and
 * requestInitChannel has been called. A callable on a one-thread executor fetches subscriptions
 * over HTTP and writes them to a cache file, while a SafeAsyncTask waits up to 3 seconds and falls
 * back to that file. The chosen channel then goes through clickOnChannel, which restyles the fixed
 * entries, stores the selection in the adapter and passes it to MainActivity. updateSkins
 * reapplies day or night resources, reading the selection from the same adapter.
 */
package com.qualeto.android.controller.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.activity.ThemeContext;
import com.qualeto.android.controller.adapter.ChannelListAdapter;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.ActionRecord;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.SkinUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ProgressingDialog;
import com.qualeto.model.domain.mobile.MobileSubscription;
import com.qualeto.model.service.JacksonMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.codehaus.jackson.type.TypeReference;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;
import roboguice.util.SafeAsyncTask;

public class ChannelListFragment extends ThemeRoboFragment {
    private static final Logger logger = new Logger(ChannelListFragment.class);

    @InjectView(R.id.channel_list)
    private ListView channelList;
    @InjectView(R.id.read_it_later_layout)
    private LinearLayout readItLaterLayout;
    @InjectView(R.id.read_it_later_icon)
    private ImageView readItLaterIcon;
    @InjectView(R.id.read_it_later_title)
    private TextView readItLaterTitle;
    @InjectView(R.id.guess_you_like_layout)
    private LinearLayout guessYouLikeLayout;
    @InjectView(R.id.guess_you_like_icon)
    private ImageView guessYouLikeIcon;
    @InjectView(R.id.guess_you_like_title)
    private TextView guessYouLikeTitle;
    @InjectView(R.id.subtitle)
    private TextView subTitle;
    @Inject
    private PreferencesHelper prefHelper;
    @InjectResource(R.string.path_my_subscriptions_filename)
    private String mySubscriptionsCacheFilename;
    @Inject
    private FileHelper fileHelper;
    @Inject
    private HttpHelper httpHelper;
    @Inject
    private ContextToast contextToast;
    /**
     * Created on the first load that asks for a loading indicator, then reused by later loads.
     */
    private ProgressingDialog loadChannelsDialog;
    private ChannelListAdapter channelListAdapter;
    /**
     * Runs only the HTTP request callable; shut down in onDestroy.
     */
    private ScheduledExecutorService executorService;
    @Inject
    private ImageLoader imageLoader;
    /**
     * Set by requestInitChannel; loadChannels does nothing until this and activityReady are both
     * true.
     */
    private boolean requestInitChannel;
    private boolean activityReady;
    @Inject
    private UserService userService;
    private int channelTitleSelectedColor;
    private int channelTitleNormalColor;
    private int channelTitleNormalColorNight;

    /**
     * Built once on the first real load and resubmitted by every later load; it reads fields only,
     * so it does not depend on any one call's arguments.
     */
    private Callable<List<ChannelItem>> requestSubscriptionsCallable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before any view exists, because getCurrentChannel and clickOnChannel read
        // the selection from this adapter.
        channelListAdapter = new ChannelListAdapter(getActivity(), imageLoader);
        // A single thread means requests from overlapping loads run one after another, never at
        // the same time.
        executorService = Executors.newScheduledThreadPool(1);

        // The normal colours are read once here; clickOnChannel picks the day or night one on each
        // call.
        Resources res= getActivity().getResources();
        channelTitleSelectedColor = res.getColor(R.color.channel_selected_title);
        channelTitleNormalColor = res.getColor(R.color.dim_title);
        channelTitleNormalColorNight = res.getColor(R.color.dim_title_night);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_channel_list, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Utils.disableOverScroll(channelList);

        channelList.setAdapter(channelListAdapter);
        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Relies on each row view carrying its ChannelItem as its tag.
                ChannelItem channelItem = (ChannelItem) view.getTag();
                // Tapping the channel already shown only closes the menu; any other row is
                // selected while keeping that channel's cache (false).
                if (channelItem.equals(getCurrentChannel())) {
                    ((MainActivity) getActivity()).hideMenu();
                } else {
                    clickOnChannel(channelItem, false);
                }
            }
        });
        // Set before loading, so a requestInitChannel call that arrived earlier and did nothing
        // now takes effect.
        activityReady = true;
        loadChannels(true);
    }

    /**
     * Each call submits a new request once the view is ready, so repeated calls fetch again.
     */
    public void requestInitChannel(boolean showLoading) {
        requestInitChannel = true;
        loadChannels(showLoading);
    }

    public void clickOnChannel(ChannelItem channelItem, boolean clearChannelCache) {
        // The fixed entries are restyled only when the selection changes, but MainActivity is
        // still told below; this way a reload can re-select the same channel with
        // clearChannelCache true.
        if(!channelItem.equals(getCurrentChannel())) {
            boolean isDayMode=((ThemeContext)getActivity()).themeMode().isDayMode();
            // Three cases: GUESS selected, READ_IT_LATER selected, or a subscription selected,
            // where both fixed entries take the unselected look. The selected title colour is the
            // same in day and night mode.
            if(ChannelItem.GUESS.equals(channelItem)) {
                guessYouLikeLayout.setBackgroundResource(isDayMode ? R.drawable.channel_list_item_bg_selected:R.drawable.channel_list_item_bg_selected_night);
                guessYouLikeIcon.setImageResource(isDayMode ? R.drawable.ic_guess_selected:R.drawable.ic_guess_selected_night);
                guessYouLikeTitle.setTextColor(channelTitleSelectedColor);

                readItLaterLayout.setBackgroundResource(isDayMode ? R.drawable.channel_list_item_bg:R.drawable.channel_list_item_bg_night);
                readItLaterIcon.setImageResource(isDayMode ? R.drawable.ic_read_it_later_normal:R.drawable.ic_read_it_later_normal_night);
                readItLaterTitle.setTextColor(isDayMode ? channelTitleNormalColor:channelTitleNormalColorNight);

            } else if(ChannelItem.READ_IT_LATER.equals(channelItem)) {
                guessYouLikeLayout.setBackgroundResource(isDayMode ? R.drawable.channel_list_item_bg:R.drawable.channel_list_item_bg_night);
                guessYouLikeIcon.setImageResource(isDayMode ? R.drawable.ic_guess:R.drawable.ic_guess_night);
                guessYouLikeTitle.setTextColor(isDayMode ? channelTitleNormalColor:channelTitleNormalColorNight);

                readItLaterLayout.setBackgroundResource(isDayMode ? R.drawable.channel_list_item_bg_selected:R.drawable.channel_list_item_bg_selected_night);
                readItLaterIcon.setImageResource(isDayMode ? R.drawable.ic_read_it_later_selected:R.drawable.ic_read_it_later_selected_night);
                readItLaterTitle.setTextColor(channelTitleSelectedColor);
            } else {
                guessYouLikeLayout.setBackgroundResource(isDayMode ? R.drawable.channel_list_item_bg:R.drawable.channel_list_item_bg_night);
                guessYouLikeIcon.setImageResource(isDayMode ? R.drawable.ic_guess:R.drawable.ic_guess_night);
                guessYouLikeTitle.setTextColor(isDayMode ? channelTitleNormalColor:channelTitleNormalColorNight);

                readItLaterLayout.setBackgroundResource(isDayMode ? R.drawable.channel_list_item_bg:R.drawable.channel_list_item_bg_night);
                readItLaterIcon.setImageResource(isDayMode ? R.drawable.ic_read_it_later_normal:R.drawable.ic_read_it_later_normal_night);
                readItLaterTitle.setTextColor(isDayMode ? channelTitleNormalColor:channelTitleNormalColorNight);
            }

            // Updates the adapter first, so getCurrentChannel already returns the new channel when
            // MainActivity reacts.
            channelListAdapter.setCurrentChannel(channelItem);
        }
        ((MainActivity) getActivity()).selectChannel(channelItem, clearChannelCache);
    }

    private void loadChannels(final boolean showLoading) {
        // If either flag is still false, the call is dropped, not queued; the later
        // onActivityCreated or requestInitChannel call does the loading.
        if (activityReady && requestInitChannel) {
            if (requestSubscriptionsCallable == null) {
                requestSubscriptionsCallable = new Callable<List<ChannelItem>>() {
                    @Override
                    public List<ChannelItem> call() throws Exception {
                        try {
                            // GET on "subscription" with no parameters; the response is parsed as
                            // a list of MobileSubscription.
                            final List<MobileSubscription> channels = httpHelper.get(
                                    "subscription",
                                    Collections.<String, Object>emptyMap(),
                                    new TypeReference<ArrayList<MobileSubscription>>() {
                                    },
                                    "subscriptions"
                            );
                            // The items are converted before the cache is written, so the cache is
                            // written only after the fetch has returned.
                            List<ChannelItem> channelItems = toChannelItems(channels);

                            // write cache to file
                            fileHelper.write(channels, mySubscriptionsCacheFilename);
                            return channelItems;
                        } catch (HttpHelper.AuthenticationException e) {
                            // User's online token has gone, we should reLogin
                            userService.markUserInfoInvalid();
                            // Returning null rather than throwing makes the waiting task treat the
                            // request as having no result, so it falls back to the cache.
                            Utils.reLogin(getActivity());
                            return null;
                        } catch (IOException e) {
                            logger.w("Fallback to get channels from file cache.", e);
                            // Rethrown so the future fails with ExecutionException; the waiting
                            // task then marks the request canceled and uses the cache without
                            // waiting any longer.
                            throw e;
                        }
                    }
                };
            }
            // The future is shared with the task below, which decides how long to wait for it.
            final Future<List<ChannelItem>> futureTask = executorService.submit(requestSubscriptionsCallable);
            new SafeAsyncTask<List<ChannelItem>>() {
                @Override
                protected void onPreExecute() throws Exception {
                    if (showLoading) {
                        if (loadChannelsDialog == null) {
                            loadChannelsDialog = new ProgressingDialog(getActivity(), R.string.loading_channels);
                        }
                        loadChannelsDialog.show();
                    }
                }

                @Override
                public List<ChannelItem> call() {
                    List<ChannelItem> channelItems = null;
                    boolean isRequestCanceled = false;
                    try {
                        // Waits at most 3 seconds. On a timeout the request keeps running, and the
                        // result is still written to the cache file for the next load.
                        channelItems = futureTask.get(3000, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        // After an interrupt or a failed request there is nothing left to wait
                        // for, so the cache is the only source.
                        isRequestCanceled = true;
                        logger.w(e);
                    } catch (ExecutionException e) {
                        isRequestCanceled = true;
                        logger.w(e);
                    } catch (TimeoutException e) {
                        // A timeout leaves isRequestCanceled false, so if the cache is empty the
                        // code below waits again with no limit.
                        logger.w(e);
                    }

                    if (channelItems == null) {
                        // A parse failure in the cache file is thrown out of call as a
                        // RuntimeException, so onSuccess is skipped and only onFinally runs.
                        channelItems = readCachedChannels();
                        // Example: first launch, no cache, a 5-second response. The wait times out
                        // at 3 s, the cache is empty, and the unbounded get returns the live list
                        // at 5 s. With a non-empty cache, the cached list is returned at 3 s
                        // instead.
                        if (!isRequestCanceled && channelItems.isEmpty()) {
                            try {
                                // This can still return null, for example when the request ends in
                                // an authentication failure and the cache is empty.
                                channelItems = futureTask.get();
                            } catch (InterruptedException e) {
                                logger.w(e);
                            } catch (ExecutionException e) {
                                logger.w(e);
                            }
                        }
                    }
                    // The result is null only when every source failed; an empty list means there
                    // are no subscriptions.
                    return channelItems;
                }

                @Override
                protected void onSuccess(List<ChannelItem> channelItems) throws Exception {
                    // onPostExecute()
                    if(getActivity() != null) {
                        // GUESS is the fallback selection on every path, including a failed load.
                        ChannelItem channelItem = ChannelItem.GUESS;
                        if (channelItems == null) {
                            contextToast.show(R.string.get_channels_error, 0);
                        } else {
                            // The subtitle is shown only when at least one subscription exists.
                            Utils.setVisibility(subTitle, channelItems.isEmpty() ? View.GONE : View.VISIBLE);
                            if (!channelItems.isEmpty()) {
                                // init channel
                                if (prefHelper.get(Boolean.class, R.id.show_first_subscription_channel, false)) {
                                    prefHelper.remove(R.id.show_first_subscription_channel);
                                    if (ActionRecord.getInstance(prefHelper, getActivity()).shouldTrigger(R.id.app_first_launch, true)) {
                                        channelItem = channelItems.get(0);
                                    }
                                } else {
                                    // The current channel is kept if it is still in the new list
                                    // or is READ_IT_LATER. With an empty list this branch is
                                    // skipped, so even READ_IT_LATER falls back to GUESS.
                                    ChannelItem currentChannel = getCurrentChannel();
                                    if (currentChannel != null && (channelItems.contains(currentChannel) || ChannelItem.READ_IT_LATER.equals(getCurrentChannel()))) {
                                        channelItem = currentChannel;
                                    }
                                }
                            }
                            // Filled before clickOnChannel, so the selection is applied to the new
                            // list.
                            channelListAdapter.setChannels(channelItems);
                        }

                        // clearChannelCache is true, so MainActivity gets a refresh even when the
                        // chosen channel is already current.
                        clickOnChannel(channelItem, true);
                    }
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    // onPostExecute()
                    if (loadChannelsDialog != null) {
                        // Runs after success or failure, so the dialog never stays up once the
                        // task ends.
                        loadChannelsDialog.dismiss();
                    }
                }
            }.execute();
        }
    }

    /**
     * Reads the same file that the request callable writes. A Jackson error is wrapped in a
     * RuntimeException, so callers cannot tell it apart from other runtime failures.
     */
    private List<ChannelItem> readCachedChannels() {
        // read cache from file
        final List<MobileSubscription> channels;
        try {
            channels = fileHelper.read(mySubscriptionsCacheFilename, new TypeReference<ArrayList<MobileSubscription>>() {
            });
        } catch (JacksonMapper.JacksonException e) {
            throw new RuntimeException(e);
        }

        return toChannelItems(channels);
    }

    /**
     * Builds a new list with one ChannelItem per subscription, in the same order.
     */
    private List<ChannelItem> toChannelItems(List<MobileSubscription> channels) {
        List<ChannelItem> channelItems = new ArrayList<ChannelItem>();

        for (MobileSubscription channel : channels) {
            channelItems.add(new ChannelItem(channel));
        }
        return channelItems;
    }

    /**
     * The adapter is the only place the selection is stored; this fragment keeps no copy.
     */
    public ChannelItem getCurrentChannel() {
        return channelListAdapter.getCurrentChannel();
    }

    @Override
    public void onDestroy() {
        // shutdown stops new requests from starting but lets one already running finish.
        executorService.shutdown();
        // The dialog is dismissed here so it does not outlive the activity window.
        if (loadChannelsDialog != null && loadChannelsDialog.isShowing()) {
            loadChannelsDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void updateSkins(ThemeMode themeMode) {
        // Each SkinUtil call takes the day resource, then the night one, and applies the one
        // matching themeMode.
        SkinUtil.updateViewBackgroundColor(getView().findViewById(R.id.container), R.color.dim_bg, R.color.dim_bg_night, themeMode);
        SkinUtil.updateViewBackgroundResource(getView().findViewById(R.id.top_bar), R.drawable.dim_top_bar_bg, R.drawable.dim_top_bar_bg_night, themeMode);
        SkinUtil.updateCompoundDrawablesWithIntrinsicBounds((TextView) getView().findViewById(R.id.manage_channels),
                R.drawable.ic_channel_fragment_manage, R.drawable.ic_channel_fragment_manage_night, 0, 0, 0, 0, 0, 0, themeMode);
        SkinUtil.updateTextColor((TextView) getView().findViewById(R.id.manage_channels), R.color.dim_title, R.color.dim_title_night, themeMode);
        SkinUtil.updateViewBackgroundResource(getView().findViewById(R.id.manage_channels), R.drawable.dim_top_bar_button_bg, R.drawable.dim_top_bar_button_bg_night, themeMode);
        SkinUtil.updateImageResource((ImageView) getView().findViewById(R.id.offline_download),
                R.drawable.ic_channel_fragment_offline_download, R.drawable.ic_channel_fragment_offline_download_night, themeMode);
        SkinUtil.updateViewBackgroundResource(getView().findViewById(R.id.offline_download), R.drawable.dim_top_bar_button_bg, R.drawable.dim_top_bar_button_bg_night, themeMode);
        SkinUtil.updateImageResource((ImageView) getView().findViewById(R.id.setting_img_view),
                R.drawable.ic_channel_fragment_settings, R.drawable.ic_channel_fragment_settings_night, themeMode);
        SkinUtil.updateViewBackgroundResource(getView().findViewById(R.id.setting_img_view), R.drawable.dim_top_bar_button_bg, R.drawable.dim_top_bar_button_bg_night, themeMode);

        // The fixed entry matching the current channel keeps the selected look; the other gets
        // the unselected look.
        boolean guessSelected = ChannelItem.GUESS.equals(getCurrentChannel());
        boolean readItLaterSelected = ChannelItem.READ_IT_LATER.equals(getCurrentChannel());
        // Unlike clickOnChannel, this sets the colours by resource id; the selected title colour
        // is the same resource in both modes.
        SkinUtil.updateViewBackgroundResource(guessYouLikeLayout, guessSelected ? R.drawable.channel_list_item_bg_selected : R.drawable.channel_list_item_bg, guessSelected ? R.drawable.channel_list_item_bg_selected_night : R.drawable.channel_list_item_bg_night, themeMode);
        SkinUtil.updateImageResource(guessYouLikeIcon, guessSelected ? R.drawable.ic_guess_selected : R.drawable.ic_guess, guessSelected ? R.drawable.ic_guess_selected_night : R.drawable.ic_guess_night, themeMode);
        SkinUtil.updateTextColor(guessYouLikeTitle, guessSelected ? R.color.channel_selected_title : R.color.dim_title, guessSelected ? R.color.channel_selected_title : R.color.dim_title_night, themeMode);

        SkinUtil.updateViewBackgroundResource(readItLaterLayout, readItLaterSelected ? R.drawable.channel_list_item_bg_selected : R.drawable.channel_list_item_bg, readItLaterSelected ? R.drawable.channel_list_item_bg_selected_night : R.drawable.channel_list_item_bg_night, themeMode);
        SkinUtil.updateImageResource(readItLaterIcon, readItLaterSelected ? R.drawable.ic_read_it_later_selected : R.drawable.ic_read_it_later_normal, readItLaterSelected ? R.drawable.ic_read_it_later_selected_night : R.drawable.ic_read_it_later_normal_night, themeMode);
        SkinUtil.updateTextColor(readItLaterTitle, readItLaterSelected ? R.color.channel_selected_title : R.color.dim_title, readItLaterSelected ? R.color.channel_selected_title : R.color.dim_title_night, themeMode);

        SkinUtil.updateViewBackgroundResource(subTitle, R.drawable.channel_list_subtitle_bg, R.drawable.channel_list_subtitle_bg_night, themeMode);
        SkinUtil.updateTextColor(subTitle, R.color.dim_title, R.color.dim_title_night, themeMode);

        SkinUtil.updateViewBackgroundResource(getView().findViewById(R.id.dim_line), R.drawable.ic_dim_line, R.drawable.ic_dim_line_night, themeMode);

        // Redraws the list rows so they pick up the new theme.
        channelListAdapter.notifyDataSetChanged();
    }
}
