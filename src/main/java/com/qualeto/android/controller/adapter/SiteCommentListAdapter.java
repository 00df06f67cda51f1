/*
 * Renders site comments into the rows that the CommentListAdapter base class manages, and keeps
 * the inherited commentDetails list editable. displayComment fills a CommentItemHolder with
 * avatar, name, time, body and like counter. While it rebuilds the body, each @screen-name match
 * becomes a clickable span through appendUserSpan. Rows are tagged with the screen name or the
 * comment detail so click handlers can read them back. removeComment and addFirstComment change
 * the list and then ask the list view to redraw.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.content.Intent;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseUserActivity;
import com.qualeto.android.controller.activity.ThemeContext;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.TextUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.SectionClickableTextView;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.regex.Matcher;

public class SiteCommentListAdapter extends CommentListAdapter<MobileCommentDetail> {
    /**
     * Signed-in user's screen name, compared with each comment's author to pick the like-counter
     * style; when it is null, no comment counts as the user's own.
     */
    private String loginUserScreenName;

    public SiteCommentListAdapter(Context context, String loginUserScreenName, ImageLoader imageLoader) {
        super(context, imageLoader);
        this.loginUserScreenName = loginUserScreenName;
    }

    @Override
    protected void displayComment(MobileCommentDetail commentDetail, CommentItemHolder vHolder) {
        MobileUser user = commentDetail.getComment().getUser();
        String userScreenName = user.getScreenName();
        imageLoader.displayRoundAvatarByName(user.getImageName(), vHolder.avatar);
        vHolder.avatar.setTag(userScreenName);
        // A null author name shows the localized anonymous label, while the tags set here and
        // below still hold null.
        vHolder.screenName.setText(userScreenName == null ? context.getResources().getString(
                R.string.anonymous_user) : userScreenName);
        vHolder.screenName.setTag(userScreenName);
        vHolder.creationTime.setText(Utils.calcDisplayTime(commentDetail.getComment().getCommentTime()));
        // Holders are recycled and the loop below only appends, so the previous row's text must be
        // cleared first.
        vHolder.comment.setText("");
        // The trimmed content is what gets scanned and shown, so leading and trailing whitespace
        // never reaches the view.
        String pureContent = commentDetail.getComment().getContent().trim();
        // Text between matches is appended plain and each match is appended as a span, with
        // prevEnd marking where the last match ended. For example, if the pattern matched "@bob"
        // in "hi @bob ok" with group 1 "bob", this gives "hi ", then the span "@bob", then " ok".
        Matcher screenNameMatcher = TextUtil.AT_SCREEN_NAME_PATTERN.matcher(pureContent);
        int prevEnd = 0;
        // The adapter's context must implement ThemeContext, or this cast throws
        // ClassCastException.
        boolean isDayMode = ((ThemeContext) context).themeMode().isDayMode();
        while (screenNameMatcher.find()) {
            vHolder.comment.append(pureContent.substring(prevEnd, screenNameMatcher.start()));
            // Only group 1 is passed on and appendUserSpan puts the "@" back, so the span text is
            // "@" plus the captured name rather than the raw match.
            appendUserSpan(vHolder.comment, screenNameMatcher.group(1),
                    isDayMode ? R.color.comment_screen_name_high_light : R.color.comment_screen_name_high_light_night, true);
            prevEnd = screenNameMatcher.end();
        }
        // Appends the tail after the last match, or the whole content when nothing matched and
        // prevEnd is still 0.
        vHolder.comment.append(pureContent.substring(prevEnd));
        vHolder.comment.setTag(commentDetail);
        vHolder.container.setTag(commentDetail);
        // The own-comment check comes first, so the user's own comment always shows the disabled
        // style, even when isLikedByLogin is true; otherwise the counter shows liked or not liked.
        if (loginUserScreenName != null && loginUserScreenName.equals(userScreenName)) {
            TextUtil.setCommentLikeCount(vHolder.numLikes, commentDetail.getLikeCount(),
                    isDayMode ? R.color.up_count_disabled : R.color.up_count_disabled_night,
                    isDayMode ? R.drawable.ic_up_disabled : R.drawable.ic_up_disabled_night);
        } else if (commentDetail.isLikedByLogin()) {
            TextUtil.setCommentLikeCount(vHolder.numLikes, commentDetail.getLikeCount(),
                    isDayMode ? R.color.up_count : R.color.up_count_night,
                    isDayMode ? R.drawable.ic_up : R.drawable.ic_up_night);
        } else {
            TextUtil.setCommentLikeCount(vHolder.numLikes, commentDetail.getLikeCount(),
                    isDayMode ? R.color.not_up_count : R.color.not_up_count_night,
                    isDayMode ? R.drawable.ic_not_up : R.drawable.ic_not_up_night);
        }
        // Set on every bind so that a tap on a recycled counter reaches the current comment.
        vHolder.numLikes.setTag(commentDetail);
    }
    
    /**
     * Builds an intent for the user component with a bundle for screenName, then appends the name,
     * with "@" in front when atPrefix is set, as one span in colorResId that carries that intent.
     */
    private void appendUserSpan(SectionClickableTextView view, String screenName, int colorResId, boolean atPrefix) {
        Intent intent = Utils.createIntent(context, R.string.uri_user_component, BaseUserActivity.createBundle(screenName));
        view.append(new StringBuilder().append(atPrefix ? "@" : "").append(screenName).toString(),
                new SectionClickableTextView.SectionClickableSpan(context, colorResId, intent));
    }

    /**
     * Removes only the first comment whose id equals commentId. The break right after remove also
     * stops the for-each before its iterator could throw ConcurrentModificationException. The list
     * is redrawn even when nothing matched.
     */
    public void removeComment(String commentId) {
        for (MobileCommentDetail commentDetail : commentDetails) {
            if (commentDetail.getComment().getId().equals(commentId)) {
                commentDetails.remove(commentDetail);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Inserting at index 0 puts the new comment at the top of the list.
     */
    public void addFirstComment(MobileCommentDetail mobileCommentDetail) {
        commentDetails.add(0, mobileCommentDetail);
        notifyDataSetChanged();
    }
}
