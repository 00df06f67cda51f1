/*
 * An UpdateItem for updates where a comment was liked. It shows the liked comment's text with its
 * author's screen name, and the item title in a bottom bar. displaySpecific casts the entry to
 * MobileCommentLikeUpdateEntry, so it must only be given that kind of entry; any other kind throws
 * a ClassCastException. It tags the bottom bar with the row position and the comment view with the
 * comment detail. updateResources adds day and night backgrounds and colours on top of those set
 * by the superclass.
 */
package com.qualeto.android.controller.adapter;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.TextUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.SectionClickableTextView;
import com.qualeto.model.domain.mobile.MobileComment;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileCommentLikeUpdateEntry;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;

public class BaseCommentLikeUpdateItem extends UpdateItem {
    private SectionClickableTextView likedCommentContent;
    private TextView commentLikeBottomTitle;

    private FrameLayout updateBottomTitleLayout;
    private LinearLayout headerContainer;

    public BaseCommentLikeUpdateItem(View view) {
        super(view);
        likedCommentContent = (SectionClickableTextView) view.findViewById(R.id.comment_content);
        commentLikeBottomTitle = (TextView) view.findViewById(R.id.title);
        updateBottomTitleLayout = (FrameLayout) view.findViewById(R.id.update_bottom_title_layout);
        headerContainer = (LinearLayout) view.findViewById(R.id.like_comment_update_container);
        // A clickable view takes the touches that land on it, so taps on the header are handled
        // there rather than by the row.
        headerContainer.setClickable(true);
        // Chooses the string resource that UpdateItem uses to describe this kind of update.
        setTypeDescId(R.string.update_comment_like_desc);
    }

    @Override
    protected void displaySpecific(int pos, MobileUpdateEntry updateEntry, ImageLoader imageLoader, ImageDisplayPolicy imageDisplayPolicy) {
        // Throws ClassCastException if the entry is not a comment-like update.
        MobileCommentLikeUpdateEntry commentLikeUpdateEntry = (MobileCommentLikeUpdateEntry) updateEntry;
        MobileCommentDetail displayCommentDetail = commentLikeUpdateEntry.getCommentDetail();
        MobileComment displayComment = displayCommentDetail.getComment();
        TextUtil.setCommentContent(likedCommentContent, displayComment.getContent(), displayComment.getUser().getScreenName());
        commentLikeBottomTitle.setText(updateEntry.getItem().getMetadata());
        // The bottom bar holds the row position and the comment view holds the comment detail, so
        // each view can be traced back to its data.
        updateBottomTitleLayout.setTag(pos);
        likedCommentContent.setTag(displayCommentDetail);
    }

    @Override
    public void updateResources(SkinMode skinMode) {
        // Runs the superclass skin changes first, then the views owned by this holder.
        super.updateResources(skinMode);
        Utils.updateViewBackgroundResource(commentLikeBottomTitle, R.drawable.update_item_title_bg, R.drawable.update_item_title_bg_night, skinMode);
        Utils.updateTextColor(likedCommentContent, R.color.color_8, R.color.color_9, skinMode);
        Utils.updateTextColor(likedCommentContent, R.color.color_14, R.color.color_4, skinMode);
        Utils.updateTextColor(commentLikeBottomTitle, R.color.color_14, R.color.color_4, skinMode);
    }
}
