/*
 * Fills the comment rows of CommentListAdapter with Weibo comments by overriding its per-row
 * displayComment hook. It shows the avatar loaded by URL, the Weibo name with a verified badge,
 * the relative time, the text and the like count, and the theme picks day or night drawables and
 * colours. The whole comment object is set as the tag of several views for click handlers.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.ThemeContext;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.TextUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileSinaComment;

/**
 * 微博评论adapter
 */
public class WeiboCommentListAdapter extends CommentListAdapter<MobileSinaComment> {

    public WeiboCommentListAdapter(Context context, ImageLoader imageLoader) {
        super(context, imageLoader);
    }

    @Override
    protected void displayComment(MobileSinaComment commentDetail, CommentItemHolder vHolder) {
        // The avatar image and shown name come from the Weibo profile. The tags carry
        // getQualetoScreenName for click handling.
        imageLoader.displayRoundAvatarByUrl(commentDetail.getWeiboAvatar(), vHolder.avatar);
        vHolder.avatar.setTag(commentDetail.getQualetoScreenName());

        vHolder.screenName.setText(commentDetail.getWeiboName());
        vHolder.screenName.setTag(commentDetail.getQualetoScreenName());

        // Utils.calcDisplayTime turns the comment time into the text shown.
        vHolder.creationTime.setText(Utils.calcDisplayTime(commentDetail.getCommentTime()));

        // The adapter's context must implement ThemeContext, or this cast throws.
        final boolean dayMode = ((ThemeContext) context).themeMode().isDayMode();
        if (commentDetail.isVerified()) {
            vHolder.screenName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    dayMode ? R.drawable.ic_sina_v : R.drawable.ic_sina_v_night, 0);
        } else {
            // The badge is cleared explicitly because holders are reused; otherwise a row recycled
            // from a verified comment would keep its badge.
            vHolder.screenName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        vHolder.comment.setText(commentDetail.getContent());
        // The comment text, the container and the like count all carry the whole comment, so each
        // can serve as a click target.
        vHolder.comment.setTag(commentDetail);

        vHolder.container.setTag(commentDetail);

        // Liked state and theme together choose one of four colour and icon pairs for the like
        // count.
        if (commentDetail.isLikedByLoginUser()) {
            TextUtil.setCommentLikeCount(vHolder.numLikes, commentDetail.getLikedCount(),
                    dayMode ? R.color.up_count : R.color.up_count_night,
                    dayMode ? R.drawable.ic_up : R.drawable.ic_up_night);
        } else {
            TextUtil.setCommentLikeCount(vHolder.numLikes, commentDetail.getLikedCount(),
                    dayMode ? R.color.not_up_count : R.color.not_up_count_night,
                    dayMode ? R.drawable.ic_not_up : R.drawable.ic_not_up_night);
        }

        vHolder.numLikes.setTag(commentDetail);
    }
}
