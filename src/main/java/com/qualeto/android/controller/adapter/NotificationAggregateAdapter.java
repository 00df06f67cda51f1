/*
 * Specializes the notification aggregate adapter with items that add a header row holding the
 * commenter's name. It also supplies an aggregate view that fills that header, the like count and
 * the list of users who liked a comment. createNotificationItem only builds
 * NotificationUpdateItemV2, which is what lets the aggregate view cast items back to that type.
 * For each comment, the like count's colour and icon depend on the day or night mode and on
 * whether the login user liked it, with a disabled look for the user's own comments.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.controller.activity.ThemeContext;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.util.TextUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.SectionClickableTextView;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileCommentNotificationGroup;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.List;

public class NotificationAggregateAdapter extends BaseNotificationAggregateAdapter {
    public NotificationAggregateAdapter(Context context, MobileUser loginUser) {
        super(context, loginUser);
    }

    @Override
    protected NotificationAggregateView createNotificationAggregateView(View headerView) {
        return new NotificationAggregateViewV2(headerView);
    }

    @Override
    protected NotificationUpdateItem createNotificationItem(LayoutInflater inflater, ThemeMode themeMode) {
        return new NotificationUpdateItemV2(inflater, themeMode);
    }

    private class NotificationUpdateItemV2 extends NotificationUpdateItem {
        private RelativeLayout updateHeader;
        private TextView userName;

        NotificationUpdateItemV2(LayoutInflater inflater, ThemeMode themeMode) {
            super(inflater, themeMode);

            updateHeader = (RelativeLayout) itemView.findViewById(R.id.header);
            userName = (TextView) itemView.findViewById(R.id.screen_name);
        }
    }

    private class NotificationAggregateViewV2 extends NotificationAggregateView {
        NotificationAggregateViewV2(View notificationAggregate) {
            super(notificationAggregate);
        }

        @Override
        protected void omitViews(NotificationUpdateItem notificationItem) {
            // The cast holds because createNotificationItem only returns NotificationUpdateItemV2.
            NotificationUpdateItemV2 notificationUpdateItem = (NotificationUpdateItemV2) notificationItem;
            notificationUpdateItem.updateHeader.setVisibility(View.GONE);
            notificationUpdateItem.creationTime.setVisibility(View.GONE);
        }

        @Override
        public void displayUpdateItem(NotificationUpdateItem notificationItem, MobileCommentNotificationGroup comments,
                int separatorBg) {
            NotificationUpdateItemV2 notificationUpdateItem = (NotificationUpdateItemV2) notificationItem;
            // The header is made visible again because omitViews may have hidden it on this same
            // item.
            notificationUpdateItem.updateHeader.setVisibility(View.VISIBLE);
            String userNameString = comments.getDetail().getComment().getUser().getScreenName();
            // The shown name goes through Utils.getDisplayName while the tag keeps the raw screen
            // name.
            notificationUpdateItem.userName.setText(Utils.getDisplayName(userNameString));
            notificationUpdateItem.userName.setTag(userNameString);

            // The header is filled before the superclass draws the rest of the item.
            super.displayUpdateItem(notificationItem, comments, separatorBg);
        }

        @Override
        protected void displayLikedNum(TextView likeUserName, MobileCommentDetail entryComment) {
            int likedNumTextColorId;
            int drawableId;

            // Start from the disabled colour and icon for the current theme; they stay for a
            // comment with no user screen name or written by the login user.
            boolean isDayMode = ((ThemeContext) likeUserName.getContext()).themeMode().isDayMode();
            if (isDayMode) {
                likedNumTextColorId = R.color.up_count_disabled;
            } else {
                likedNumTextColorId = R.color.up_count_disabled_night;
            }
            if (isDayMode) {
                drawableId = R.drawable.ic_up_disabled;
            } else {
                drawableId = R.drawable.ic_up_disabled_night;
            }

            String userNameString = entryComment.getComment().getUser().getScreenName();
            //用户不能赞自己的评论
            if (userNameString != null && !userNameString.equals(loginUser.getScreenName())) {
                // For another user's comment the look shows whether the login user has liked it:
                // up colours and icon if so, not-up ones otherwise.
                if (entryComment.isLikedByLogin()) {
                    if (isDayMode) {
                        likedNumTextColorId = R.color.up_count;
                    } else {
                        likedNumTextColorId = R.color.up_count_night;
                    }
                    if (isDayMode) {
                        drawableId = R.drawable.ic_up;
                    } else {
                        drawableId = R.drawable.ic_up_night;
                    }
                } else {
                    if (isDayMode) {
                        likedNumTextColorId = R.color.not_up_count;
                    } else {
                        likedNumTextColorId = R.color.not_up_count_night;
                    }
                    if (isDayMode) {
                        drawableId = R.drawable.ic_not_up;
                    } else {
                        drawableId = R.drawable.ic_not_up_night;
                    }
                }
            }
            // The count is shown with the colour and icon picked above.
            TextUtil.setCommentLikeCount(likeUserName, entryComment.getLikeCount(),
                    likedNumTextColorId, drawableId);
        }

        @Override
        protected void displayCommentLikeUsers(List<MobileUser> users, SectionClickableTextView usersLiked) {
            appendScreenNames(users, usersLiked);
            // The suffix text follows the screen names appended before it.
            usersLiked.append(context.getString(R.string.users_liked_this_comment));
        }
    }
}
