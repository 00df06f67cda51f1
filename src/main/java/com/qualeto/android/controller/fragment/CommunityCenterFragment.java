package com.qualeto.android.controller.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.BaseCommentHandler;
import com.qualeto.android.controller.CommentHandler;
import com.qualeto.android.controller.adapter.NotificationAggregateAdapter;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.domain.NotificationAggregatesWrapper;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.domain.UnreadNotificationCount;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.SkinUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileCommentNotificationGroup;
import com.qualeto.model.domain.mobile.MobileNotification;
import com.qualeto.model.domain.mobile.MobileNotificationAggregate;
import com.qualeto.model.domain.mobile.MobileUpdateNotificationAggregate;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.type.TypeReference;

import roboguice.event.EventManager;
import roboguice.inject.InjectView;

/**
 * Header with the logged-in user's avatar and name, unread counts, and a pull-to-refresh list of
 * notification aggregates. Nothing is wired up when no user is logged in.
 */
public class CommunityCenterFragment extends ThemeRoboFragment implements NotificationUpdateCallback {
    @Inject
    private LoadUserDetailInfoTask loadUserDetailInfoTask;

    @Inject
    private EventManager eventManager;

    private CommentHandler commentHandler;

    @InjectView(R.id.screen_name)
    private TextView screenName;

    @InjectView(R.id.user_layout)
    private LinearLayout userLayout;

    @InjectView(R.id.notification_list)
    private XListView notificationList;

    @InjectView(R.id.private_msg_notice)
    private TextView privateMsgNotice;

    @InjectView(R.id.new_friends_notice)
    private TextView newFriendsNotice;

    @InjectView(R.id.num_new_notifications)
    private TextView numNewNotifications;

    @InjectView(R.id.user_avatar)
    private ImageView userAvatar;

    @Inject
    private ImageLoader imageLoader;

    @Inject
    private UserService userService;

    private LoadNotificationAggregatesTask loadNotificationAggregatesTask;
    private static final Logger logger = new Logger(CommunityCenterFragment.class);
    private String imageName;
    private NotificationAggregateAdapter notificationAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent and not attached; the fragment framework attaches the returned
        // view itself.
        return inflater.inflate(R.layout.fragment_community_center, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Returning early leaves notificationAdapter null and the refresh listener unset.
        // updateSkins and onResume repeat this login check before touching user state.
        if (!userService.isLoggedIn()) {
            return;
        }
        final MobileUser user = userService.getLoginUserInfo().getUser();
        imageName = user.getImageName();
        imageLoader.displayRoundAvatarByName(imageName, userAvatar);
        screenName.setText(user.getScreenName());
        // The screen name goes into the tag so a handler receiving this view can read it.
        userLayout.setTag(user.getScreenName());

        notificationAdapter = new NotificationAggregateAdapter(getActivity(), user);
        notificationList.setAdapter(notificationAdapter);
        notificationList.setOnRefreshListener(new XListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Every pull-to-refresh runs the same cached task instance.
                getLoadNotificationAggregatesTask().execute();
            }
        });
    }

    public void updateNotificationList() {
        // Shows the loading state before starting the load; a pull-to-refresh already shows it on
        // its own.
        notificationList.showLoadingState();
        getLoadNotificationAggregatesTask().execute();
    }

    /**
     * Created on first use only. Whether it is non-null also tells updateNumNewNotificationsMsg
     * that a first load has been started.
     */
    private LoadNotificationAggregatesTask getLoadNotificationAggregatesTask() {
        if (loadNotificationAggregatesTask == null) {
            loadNotificationAggregatesTask = new LoadNotificationAggregatesTask(getActivity());
        }
        return loadNotificationAggregatesTask;
    }

    public void clickOnLikeComment(View view) {
        getCommentHandler().clickOnLike((TextView) view);
    }

    public void clickOnComment(View view) {
        // The tag must be a MobileCommentDetail or null, or the cast throws. A null tag is
        // ignored.
        MobileCommentDetail commentDetail = (MobileCommentDetail) view.getTag();
        if (commentDetail != null) {
            getCommentHandler().clickOnComment(view);
        }
    }

    /**
     * Built on first use. Its callbacks edit the adapter's aggregates in place and redraw the
     * list.
     */
    private CommentHandler getCommentHandler() {
        if (commentHandler == null) {
            commentHandler = new CommentHandler(
                    getActivity(),
                    userService,
                    eventManager,
                    loadUserDetailInfoTask,
                    new BaseCommentHandler.BaseCommentOperationCallback() {
                        @Override
                        public void onCommentLiked(final MobileCommentDetail commentDetail) {
                            updateListOnCommentLiked(commentDetail);
                        }

                        @Override
                        public void onCommentDeleted(final String commentId) {
                            updateListOnCommentDeleted(commentId);
                        }
                    });
        }
        return commentHandler;
    }

    /**
     * Only update aggregates hold comment groups. Each aggregate loses at most one group because
     * of the break, but every aggregate is scanned. The list is redrawn even when nothing matched.
     */
    private void updateListOnCommentDeleted(final String commentId) {
        final List<MobileNotificationAggregate> notifications = notificationAdapter.getNotificationAggregates();
        for (final MobileNotificationAggregate aggregateMobileNotification : notifications) {
            if (aggregateMobileNotification instanceof MobileUpdateNotificationAggregate) {
                final MobileUpdateNotificationAggregate articleAggregate = (MobileUpdateNotificationAggregate) aggregateMobileNotification;
                for (final Iterator<MobileCommentNotificationGroup> iterator = articleAggregate.getCommentNotificationGroups().iterator(); iterator.hasNext(); ) {
                    final MobileCommentNotificationGroup commentNotificationGroup = iterator.next();
                    if (commentNotificationGroup.getDetail().getComment().getId().equals(commentId)) {
                        iterator.remove();
                        break;
                    }
                }
            }
        }
        notificationAdapter.notifyDataSetChanged();
    }

    /**
     * The toggle is applied to the commentDetail passed in, not to the group's own detail object.
     */
    private void updateListOnCommentLiked(final MobileCommentDetail commentDetail) {
        final List<MobileNotificationAggregate> notifications = notificationAdapter.getNotificationAggregates();
        for (final MobileNotificationAggregate aggregateMobileNotification : notifications) {
            if (aggregateMobileNotification instanceof MobileUpdateNotificationAggregate) {
                final MobileUpdateNotificationAggregate articleAggregate = (MobileUpdateNotificationAggregate) aggregateMobileNotification;
                for (final MobileCommentNotificationGroup commentNotificationGroup : articleAggregate.getCommentNotificationGroups()) {
                    if (commentNotificationGroup.getDetail().getComment().getId().equals(commentDetail.getComment().getId())) {
                        // Computed from the flag before it is flipped. A liked comment at 5
                        // becomes 4 and unliked; an unliked one at 5 becomes 6 and liked.
                        final long likeCount = commentDetail.isLikedByLogin() ? commentDetail.getLikeCount() - 1 : commentDetail.getLikeCount() + 1;
                        commentDetail.setLikeCount(likeCount);
                        commentDetail.setLikedByLogin(!commentDetail.isLikedByLogin());
                    }
                }
            }
        }
        notificationAdapter.notifyDataSetChanged();
    }

    @Override
    public void updateNotificationCount() {
        // getActivity() is null once the fragment is detached, and the counts live on the
        // application reached through it.
        Activity activity = getActivity();
        if(activity == null) {
            logger.w("Skip notification count update because current fragment is detached from activity.");
            return;
        }
        final UnreadNotificationCount unreadNotificationCount = ((MainApplication) activity.getApplication()).getUnreadNotificationCount();
        Utils.setViewNum(privateMsgNotice, unreadNotificationCount.getNumMsg());
        Utils.setViewNum(newFriendsNotice, unreadNotificationCount.getNumFriendNotification());
    }

    /**
     * numNewNotifications is null until views are injected, so calls before that do nothing.
     */
    public void updateNumNewNotificationsMsg() {
        if (numNewNotifications != null) {
            final int num = ((MainApplication) getActivity().getApplication()).getUnreadNotificationCount().getNotificationAggregatesCount();
            // The label text is only set for a positive count; the visibility helper is given
            // every count, including zero.
            Utils.setVisibilityByCount(numNewNotifications, num);
            if (num > 0) {
                numNewNotifications.setText(getString(R.string.num_new_notifications, num));
            }

            // Only the first call starts a load; later calls just refresh the label.
            if (loadNotificationAggregatesTask == null) {
                updateNotificationList();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (userService.isLoggedIn()) {
            final String newImageName = userService.getLoginUserInfo().getUser().getImageName();
            // StringUtils.equals treats two nulls as equal. The avatar is reloaded only when the
            // image name differs from the one last shown.
            if (!StringUtils.equals(newImageName, imageName)) {
                imageName = newImageName;
                imageLoader.displayRoundAvatarByName(imageName, userAvatar);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The task exists only if a load was ever started. cancel(true) asks for the running work
        // to be interrupted.
        if (loadNotificationAggregatesTask != null) {
            try {
                loadNotificationAggregatesTask.cancel(true);
            } catch (UnsupportedOperationException e) {
                // Cancelling is not always supported; ignore it.
            }
        }
        super.onDestroy();
    }

    @Override
    protected void updateSkins(final ThemeMode themeMode) {
        // The list colors and the adapter refresh need notificationAdapter, which exists only for
        // a logged-in user.
        if (userService.isLoggedIn()) {
            notificationList.setHeaderHintTextColor(getResources().getColor(themeMode.isDayMode() ? R.color.community_center_notification_list_header_hint_text : R.color.community_center_notification_list_header_hint_text_night));

            SkinUtil.updateViewBackgroundColor(getView().findViewById(R.id.container), R.color.dim_bg, R.color.dim_bg_night, themeMode);
            SkinUtil.updateViewBackgroundResource(getView().findViewById(R.id.top_bar), R.drawable.dim_top_bar_bg, R.drawable.dim_top_bar_bg_night, themeMode);
            SkinUtil.updateTextColor(screenName, R.color.community_center_module_text, R.color.community_center_module_text_night, themeMode);
            SkinUtil.updateViewBackgroundResource(getView().findViewById(R.id.private_msg), R.drawable.dim_top_bar_button_bg, R.drawable.dim_top_bar_button_bg_night, themeMode);
            SkinUtil.updateImageResource((ImageView) getView().findViewById(R.id.private_msg), R.drawable.ic_private_msg, R.drawable.ic_private_msg_night, themeMode);
            SkinUtil.updateViewBackgroundResource(getView().findViewById(R.id.dim_line), R.drawable.ic_dim_line, R.drawable.ic_dim_line_night, themeMode);
            SkinUtil.updateTextColor((TextView) getView().findViewById(R.id.friends_updates), R.color.community_center_module_text, R.color.community_center_module_text_night, themeMode);
            SkinUtil.updateViewBackgroundResource(getView().findViewById(R.id.friends_updates), R.drawable.community_center_module_bg, R.drawable.community_center_module_bg_night, themeMode);
            SkinUtil.updateCompoundDrawablesWithIntrinsicBounds((TextView) getView().findViewById(R.id.friends_updates), 0, 0, R.drawable.ic_community_update, R.drawable.ic_community_update_night, 0, 0, 0, 0, themeMode);
            SkinUtil.updateTextColor((TextView) getView().findViewById(R.id.community_hot), R.color.community_center_module_text, R.color.community_center_module_text_night, themeMode);
            SkinUtil.updateViewBackgroundResource(getView().findViewById(R.id.community_hot), R.drawable.community_center_module_bg, R.drawable.community_center_module_bg_night, themeMode);
            SkinUtil.updateCompoundDrawablesWithIntrinsicBounds((TextView) getView().findViewById(R.id.community_hot), 0, 0, R.drawable.ic_community_hot, R.drawable.ic_community_hot_night, 0, 0, 0, 0, themeMode);
            SkinUtil.updateViewBackgroundResource(getView().findViewById(R.id.find_friends_layout), R.drawable.community_center_module_bg, R.drawable.community_center_module_bg_night, themeMode);
            SkinUtil.updateTextColor((TextView) getView().findViewById(R.id.find_friends), R.color.community_center_module_text, R.color.community_center_module_text_night, themeMode);
            SkinUtil.updateCompoundDrawablesWithIntrinsicBounds((TextView) getView().findViewById(R.id.find_friends), 0, 0, R.drawable.ic_community_find_friends, R.drawable.ic_community_find_friends_night, 0, 0, 0, 0, themeMode);
            SkinUtil.updateViewBackgroundResource(getView().findViewById(R.id.dim_line), R.drawable.ic_dim_line, R.drawable.ic_dim_line_night, themeMode);
            SkinUtil.updateViewBackgroundColor(getView().findViewById(R.id.notificaton_setting_layout), R.color.dim_bg, R.color.dim_bg_night, themeMode);
            SkinUtil.updateCompoundDrawablesWithIntrinsicBounds((TextView) getView().findViewById(R.id.notification_more), 0, 0, 0, 0, R.drawable.ic_community_trangle, R.drawable.ic_community_trangle_night, 0, 0, themeMode);
            SkinUtil.updateTextColor((TextView) getView().findViewById(R.id.notification_more), R.color.community_center_module_text, R.color.community_center_module_text_night, themeMode);
            SkinUtil.updateTextColor((TextView) getView().findViewById(R.id.num_new_notifications), R.color.community_num_new_notifications, R.color.community_num_new_notifications_night, themeMode);
            SkinUtil.updateImageResource((ImageView) getView().findViewById(R.id.notification_setting), R.drawable.ic_community_notification_settings, R.drawable.ic_community_notification_settings_night, themeMode);
            notificationAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fetches the aggregates, drops hidden types, and caches the result to a file. A network error
     * falls back to the last cached copy.
     */
    private class LoadNotificationAggregatesTask extends QualetoAsyncTask<List<MobileNotificationAggregate>> {
        private static final String CACHE_FILENAME = "notifications";
        @Inject
        private HttpHelper httpHelper;
        @Inject
        private FileHelper fileHelper;

        /**
         * These types are hidden only for aggregates that are not
         * MobileUpdateNotificationAggregate.
         */
        private final Set<MobileNotification.MobileNotificationType> skippedNotificationTypes = new HashSet<MobileNotification.MobileNotificationType>(Arrays.asList(MobileNotification.MobileNotificationType.APP_FOLLOWING_JOIN, MobileNotification.MobileNotificationType.INVITEE_JOIN, MobileNotification.MobileNotificationType.EMAIL_CONTACT_JOIN, MobileNotification.MobileNotificationType.MOBILE_CONTACT_JOIN));

        protected LoadNotificationAggregatesTask(Context context) {
            super(context);
        }

        @Override
        public List<MobileNotificationAggregate> call() throws Exception {
            List<MobileNotificationAggregate> notificationAggregates;
            try {
                // Sent with no query parameters.
                notificationAggregates = httpHelper.get("notification/aggregated/v2", new HashMap(), new TypeReference<ArrayList<MobileNotificationAggregate>>() {
                }, "notificationAggregates");
                final Iterator<MobileNotificationAggregate> iter = notificationAggregates.iterator();
                // 过滤掉不显示的通知
                while (iter.hasNext()) {
                    final MobileNotificationAggregate aggregate = iter.next();
                    // The first notification's type stands for the whole aggregate, so an
                    // aggregate with an empty notification list would throw here. Update
                    // aggregates are always kept.
                    if (!(aggregate instanceof MobileUpdateNotificationAggregate) && skippedNotificationTypes.contains(((MobileNotification) aggregate.getNotifications().get(0)).getType())) {
                        iter.remove();
                    }
                }
                // Written after filtering, so the cached copy holds no skipped types either.
                fileHelper.write(new NotificationAggregatesWrapper(notificationAggregates), CACHE_FILENAME);
            } catch (HttpHelper.NetworkErrorException ex) {
                // Only NetworkErrorException falls back to the cache; any other failure
                // propagates. Cached data is returned as stored, without filtering again.
                notificationAggregates = fileHelper.read(CACHE_FILENAME, NotificationAggregatesWrapper.class).getNotificationAggregates();
            }
            return notificationAggregates;
        }

        @Override
        protected void onSuccess(List<MobileNotificationAggregate> notificationAggregates) throws Exception {
            // The adapter gets the same list object, which the comment callbacks later edit in
            // place.
            notificationAdapter.setNotificationAggregates(notificationAggregates);

            final UnreadNotificationCount unreadNotificationCount = ((MainApplication) CommunityCenterFragment.this.getActivity().getApplication()).getUnreadNotificationCount();
            // Only these two counters are reset. The aggregate count behind the "new
            // notifications" label is left as it was.
            unreadNotificationCount.setNumNotification(0);
            unreadNotificationCount.setNumFollowNotification(0);
        }

        @Override
        protected void onFinally() throws RuntimeException {
            // Ends the list's refreshing state whatever the outcome, whether the load came from a
            // pull or from updateNotificationList.
            notificationList.onRefreshComplete();
        }

        @Override
        protected void processOwnException(Exception ex) throws RuntimeException {
            // The error message is formatted with the "all" string as its argument.
            contextToast.show(getString(R.string.load_notification_aggregates_error, getString(R.string.all)), Toast.LENGTH_SHORT);
        }

        @Override
        protected void onInterrupted(Exception e) {
            // Interruption, for example from cancel(true) in onDestroy, is only logged and shows
            // no toast.
            logger.w("Ignore interrupted");
        }
    }
}
