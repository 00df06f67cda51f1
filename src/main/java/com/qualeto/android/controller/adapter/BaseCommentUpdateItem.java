/*
 * An UpdateItem for comment updates. It shows the new comment with any leading "@name:" reply
 * prefix removed, the comment it replied to when there is one, and the item title in a bottom bar.
 * displaySpecific casts the entry to MobileCommentUpdateEntry, so other kinds of entry throw a
 * ClassCastException. The comment detail is stored as a tag on both the comment layout and the
 * comment text. The replied comment is stored on its own view and the row position on the bottom
 * bar. updateResources adds day and night backgrounds and text colours on top of the superclass's.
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
import com.qualeto.model.domain.mobile.MobileCommentUpdateEntry;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;

public class BaseCommentUpdateItem extends UpdateItem {
    private LinearLayout commentContentLayout;
    private SectionClickableTextView commentContent;
    private SectionClickableTextView repliedCommentContent;
    private TextView commentBottomTitle;

    private FrameLayout updateBottomTitleLayout;

    public BaseCommentUpdateItem(View view) {
        super(view);
        commentContentLayout = (LinearLayout) view.findViewById(R.id.comment_content_layout);
        commentContent = (SectionClickableTextView) view.findViewById(R.id.comment_content);
        repliedCommentContent = (SectionClickableTextView) view.findViewById(R.id.replied_comment_content);
        commentBottomTitle = (TextView) view.findViewById(R.id.title);
        updateBottomTitleLayout = (FrameLayout) view.findViewById(R.id.update_bottom_title_layout);
        setTypeDescId(R.string.update_comment_desc);
    }

    @Override
    protected void displaySpecific(int pos, MobileUpdateEntry updateEntry, ImageLoader imageLoader, ImageDisplayPolicy imageDisplayPolicy) {
        MobileCommentUpdateEntry commentUpdateEntry = (MobileCommentUpdateEntry) updateEntry;
        MobileCommentDetail repliedCommentDetail = commentUpdateEntry.getRepliedCommentDetail();
        MobileCommentDetail displayCommentDetail = commentUpdateEntry.getCommentDetail();
        // Strip a leading "@name:" reply prefix from the comment
        TextUtil.setCommentContent(commentContent, displayCommentDetail.getComment().getContent().replaceFirst("^@([\\p{InCJK_Unified_Ideographs}\\p{Alnum}_-]+)([:：]\\s*)", ""), null);
        // Visibility is set on both branches, because a recycled row may still show a replied
        // comment from an earlier entry.
        if (repliedCommentDetail != null) {
            repliedCommentContent.setVisibility(View.VISIBLE);
            repliedCommentContent.setTag(repliedCommentDetail);
            MobileComment repliedComment = repliedCommentDetail.getComment();
            TextUtil.setCommentContent(repliedCommentContent, repliedComment.getContent(), repliedComment.getUser().getScreenName());
        } else {
            repliedCommentContent.setVisibility(View.GONE);
        }
        // Shows the item's metadata text, the same field ArticleItem uses as a title.
        commentBottomTitle.setText(commentUpdateEntry.getItem().getMetadata());
        updateBottomTitleLayout.setTag(pos);

        // The outer layout and the text view get the same comment detail, so either one can be
        // traced back to the comment.
        commentContentLayout.setTag(displayCommentDetail);
        commentContent.setTag(displayCommentDetail);
    }

    @Override
    public void updateResources(SkinMode skinMode) {
        super.updateResources(skinMode);
        // Only the new comment text gets a background; the replied comment only has its text
        // colour changed.
        Utils.updateViewBackgroundResource(commentContent, R.drawable.comment_text_bg, R.drawable.comment_text_bg_night, skinMode);
        Utils.updateViewBackgroundResource(commentBottomTitle, R.drawable.update_item_title_bg, R.drawable.update_item_title_bg_night, skinMode);
        Utils.updateTextColor(commentContent, R.color.color_14, R.color.color_4, skinMode);
        Utils.updateTextColor(repliedCommentContent, R.color.color_14, R.color.color_4, skinMode);
        Utils.updateTextColor(commentBottomTitle, R.color.color_14, R.color.color_4, skinMode);
    }
}
