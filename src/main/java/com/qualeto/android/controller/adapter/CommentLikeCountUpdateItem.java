/*
 * Picks the colour and icon for a comment's like count and writes them, with the count, to the
 * shared comment_liked_count view; subclasses call displayLikeCount from their own display code.
 * The choice depends on two things: whether the comment author's screen name equals the login
 * screen name given at construction, and whether the hosting context's theme is in day mode.
 */
package com.qualeto.android.controller.adapter;

import android.view.View;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.ThemeContext;
import com.qualeto.android.util.TextUtil;
import com.qualeto.model.domain.mobile.MobileCommentDetail;

import org.apache.commons.lang.StringUtils;

public abstract class CommentLikeCountUpdateItem extends UpdateItem {
    private String loginUserScreenName;
    private TextView commentLikedCount;

    public CommentLikeCountUpdateItem(View view, String loginUserScreenName) {
        super(view);
        this.loginUserScreenName = loginUserScreenName;
        commentLikedCount = (TextView)view.findViewById(R.id.comment_liked_count);
        // The count view is made visible once here, and displayLikeCount never hides it again.
        commentLikedCount.setVisibility(View.VISIBLE);
    }

    protected void displayLikeCount(MobileCommentDetail displayCommentDetail) {
        // The view's context must implement ThemeContext, or this cast throws.
        boolean isDayMode = ((ThemeContext)commentLikedCount.getContext()).themeMode().isDayMode();

        int likeColorResId;
        int likeDrawableResId;

        // StringUtils.equals is null-safe, so a comment by the login user, or a null author name
        // when the login name is also null, takes the disabled branch below.
        if (!StringUtils.equals(displayCommentDetail.getComment().getUser().getScreenName(), loginUserScreenName)) {

            if (isDayMode) {
                likeColorResId = displayCommentDetail.isLikedByLogin() ? R.color.up_count : R.color.not_up_count;
                likeDrawableResId = displayCommentDetail.isLikedByLogin() ? R.drawable.ic_up : R.drawable.ic_not_up;
            } else {

                likeColorResId = displayCommentDetail.isLikedByLogin() ? R.color.up_count_night : R.color.not_up_count_night;
                likeDrawableResId = displayCommentDetail.isLikedByLogin() ? R.drawable.ic_up_night : R.drawable.ic_not_up_night;
            }
        }else {
            if (isDayMode) {
                likeColorResId = R.color.up_count_disabled;
                likeDrawableResId = R.drawable.ic_up_disabled;
            } else {
                likeColorResId = R.color.up_count_disabled_night;
                likeDrawableResId = R.drawable.ic_up_disabled_night;
            }
        }

        TextUtil.setCommentLikeCount(commentLikedCount, displayCommentDetail.getLikeCount(), likeColorResId, likeDrawableResId);

        // The detail is stored on the count view so code reading the tag finds the comment
        // currently shown; the view is reused, so the tag is replaced on every call.
        commentLikedCount.setTag(displayCommentDetail);
    }
}
