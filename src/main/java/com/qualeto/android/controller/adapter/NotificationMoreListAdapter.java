/*
 * Feeds a list view with notification rows, each showing the acting user's round avatar, a
 * relative time and a sentence built from coloured and clickable sections. setNotifications swaps
 * the backing list and redraws. getView then reads one notification per position and recycles a
 * row holder kept in the view tag. It appends the user name, a fixed connector phrase chosen by
 * notification type and, for article notifications, the article title linking to the article
 * screen. Colours follow the day or night mode of the hosting ThemeContext.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseArticleActivity;
import com.qualeto.android.controller.activity.BaseUserActivity;
import com.qualeto.android.controller.activity.ThemeContext;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.SectionClickableTextView;
import com.qualeto.model.domain.mobile.MobileArticleNotification;
import com.qualeto.model.domain.mobile.MobileNotification;

import java.util.ArrayList;
import java.util.List;

public class NotificationMoreListAdapter extends BaseAdapter {
    /**
     * Starts as an empty list rather than null, so getCount returns 0 before the first
     * setNotifications call; later lists are stored by reference as given.
     */
    private List<MobileNotification> notifications;
    private ImageLoader imageLoader;
    private LayoutInflater inflater;
    private Context context;

    public NotificationMoreListAdapter(Context context, ImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
        this.inflater = LayoutInflater.from(context);
        this.notifications = new ArrayList<MobileNotification>();
    }

    /**
     * Replaces the whole list at once and tells the attached list view to re-query counts and
     * rows.
     */
    public void setNotifications(List<MobileNotification> notifications) {
        this.notifications = notifications;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public Object getItem(int position) {
        return notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so it does not stay with a notification when the list is
        // replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NotificationItem item;
        // A row is inflated only when there is nothing to recycle; its view lookups are done once
        // here and kept in the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.notification_more_list_item, parent, false);
            item = new NotificationItem(convertView);
            convertView.setTag(item);
        } else {
            item = (NotificationItem) convertView.getTag();
            // A recycled row still holds the previous sentence, and the description is built below
            // by appending, so it is emptied first or sentences would pile up.
            item.description.setText("");
        }

        MobileNotification notification = notifications.get(position);
        imageLoader.displayRoundAvatarByName(notification.getEventUser().getImageName(), item.avatar);
        item.creationTime.setText(Utils.calcDisplayTime(notification.getTime()));

        // Only article notifications carry an item to open; for any other type the intent stays
        // null and no article section is added.
        Intent articleIntent = null;
        if (notification instanceof MobileArticleNotification)
            articleIntent = BaseArticleActivity.createDefaultIntent(context, new ArticleInfo(((MobileArticleNotification) notification).getItem()));

        String eventUserName = notification.getEventUser().getScreenName();
        // The row's context must implement ThemeContext, or this cast throws.
        boolean isDayMode = ((ThemeContext) convertView.getContext()).themeMode().isDayMode();

        int clickableTextColor = isDayMode ? R.color.notification_more_list_item_text_clickable
                : R.color.notification_more_list_item_text_clickable_night;

        // With no screen name there is no profile to open, so the name section is only coloured;
        // otherwise tapping it opens the user component with a bundle built from the name.
        if (eventUserName == null)
            item.description.append(Utils.getDisplayName(eventUserName),
                    new SectionClickableTextView.ColorSpan(context, clickableTextColor));
        else {
            Intent profileIntent = Utils.createIntent(context, R.string.uri_user_component,
                    BaseUserActivity.createBundle(eventUserName));
            item.description.append(Utils.getDisplayName(eventUserName),
                    new SectionClickableTextView.SectionClickableSpan(context, clickableTextColor, profileIntent));
        }

        int normalTextColor = isDayMode ? R.color.notification_more_list_item_text_normal :
                R.color.notification_more_list_item_text_normal_night;

        // AT, COMMENT, ITEM_LIKE and COMMENT_LIKE all cast to MobileArticleNotification to read
        // the title, so those types must arrive as that class; FOLLOW adds only text, and any
        // other type leaves just the user name.
        switch (notification.getType()) {
            case AT:
                item.description.append(" @了我 ", new SectionClickableTextView.ColorSpan(context, normalTextColor));
                item.description.append(((MobileArticleNotification) notification).getItem().getMetadata(),
                        new SectionClickableTextView.SectionClickableSpan(context, clickableTextColor, articleIntent));
                break;
            case COMMENT:
                item.description.append(" 评论了 ", new SectionClickableTextView.ColorSpan(context, normalTextColor));
                item.description.append(((MobileArticleNotification) notification).getItem().getMetadata(),
                        new SectionClickableTextView.SectionClickableSpan(context, clickableTextColor, articleIntent));
                break;
            case FOLLOW:
                item.description.append(" 关注了我", new SectionClickableTextView.ColorSpan(context, normalTextColor));
                break;
            case ITEM_LIKE:
                item.description.append(" 喜欢了 ", new SectionClickableTextView.ColorSpan(context, normalTextColor));
                item.description.append(((MobileArticleNotification) notification).getItem().getMetadata(),
                        new SectionClickableTextView.SectionClickableSpan(context, clickableTextColor, articleIntent));
                break;
            case COMMENT_LIKE:
                // The title sits between two plain sections here, giving name, connector, title,
                // then a closing phrase.
                item.description.append(" 赞了我对 ", new SectionClickableTextView.ColorSpan(context, normalTextColor));
                item.description.append(((MobileArticleNotification) notification).getItem().getMetadata(),
                        new SectionClickableTextView.SectionClickableSpan(context, clickableTextColor, articleIntent));
                item.description.append(" 的评论 ", new SectionClickableTextView.ColorSpan(context, normalTextColor));
                break;
            default:
                break;
        }

        // The avatar keeps the raw screen name, which may be null, for code that reads its tag
        // later.
        item.avatar.setTag(notification.getEventUser().getScreenName());

        return convertView;

    }

    private static class NotificationItem {
        private ImageView avatar;
        private SectionClickableTextView description;
        private TextView creationTime;

        public NotificationItem(View view) {
            this.avatar = (ImageView) view.findViewById(R.id.avatar);
            this.description = (SectionClickableTextView) view.findViewById(R.id.description);
            this.creationTime = (TextView) view.findViewById(R.id.creation_time);
        }
    }
}
