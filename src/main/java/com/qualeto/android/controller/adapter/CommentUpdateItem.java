/*
 * Shows an update for a posted comment. The base class draws the like count, then the comment text
 * is shown without a leading reply prefix. If the entry has a replied-to comment, that comment
 * appears with its author's name. Each call sets or hides every view it touches, because the item
 * is reused between entries, and it tags views with the entry position or the comment detail.
 */
package com.qualeto.android.controller.adapter;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.TextUtil;
import com.qualeto.android.view.SectionClickableTextView;
import com.qualeto.model.domain.mobile.MobileComment;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileCommentUpdateEntry;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;

/**
 * 评论动态
 */
public class CommentUpdateItem extends CommentLikeCountUpdateItem {

    private LinearLayout commentContentLayout;
    // 评论内容
    private SectionClickableTextView commentContent;
    // 被评论的评论，被评论意味着可能是空的。
    private SectionClickableTextView repliedCommentContent;

    private TextView commentBottomTitle;
    private FrameLayout updateBottomTitleLayout;


    public CommentUpdateItem(View itemView, String loginUserScreenName) {
        super(itemView, loginUserScreenName);

        commentContentLayout = (LinearLayout) itemView.findViewById(R.id.comment_content_layout);
        commentContent = (SectionClickableTextView) itemView.findViewById(R.id.comment_content);
        repliedCommentContent = (SectionClickableTextView) itemView.findViewById(R.id.replied_comment_content);
        commentBottomTitle = (TextView) itemView.findViewById(R.id.title);
        updateBottomTitleLayout = (FrameLayout) itemView.findViewById(R.id.update_bottom_title_layout);

        setTypeDescId(R.string.update_comment_desc);
    }

    @Override
    protected void displaySpecific(int updateEntryPosition, MobileUpdateEntry updateEntry, ImageLoader imageLoader, ImageDisplayPolicy imageDisplayPolicy, boolean hideWebSiteName, boolean hideDisplayTime) {
        MobileCommentUpdateEntry commentUpdateEntry = (MobileCommentUpdateEntry) updateEntry;

        MobileCommentDetail repliedCommentDetail = commentUpdateEntry.getRepliedCommentDetail();
        MobileCommentDetail displayCommentDetail = commentUpdateEntry.getCommentDetail();

        displayLikeCount(displayCommentDetail);

        // The pattern matches only at the very start: an @, then a name of CJK ideographs, ASCII
        // letters or digits, underscores or hyphens, then an ASCII or full-width colon and any
        // spaces. So "@tom_1： hi" becomes "hi", while "@tom hi", which has no colon, is left
        // whole.
        MobileComment comment = displayCommentDetail.getComment();
        // 去掉开头的 "@用户名:" 回复前缀
        String config = comment.getContent().replaceFirst("^@([\\p{InCJK_Unified_Ideographs}\\p{Alnum}_-]+)([:：]\\s*)", "");
        // No screen name is passed for the main comment, unlike the replied comment below.
        TextUtil.setCommentContent(commentContent, config, null);

        // Visibility is set on both branches, so a reused item does not keep showing a replied
        // comment from an earlier entry.
        if (repliedCommentDetail != null) {
            repliedCommentContent.setVisibility(View.VISIBLE);
            // The replied detail is tagged so that tag readers can reach the comment being
            // answered.
            repliedCommentContent.setTag(repliedCommentDetail);

            MobileComment repliedComment = repliedCommentDetail.getComment();
            TextUtil.setCommentContent(repliedCommentContent, repliedComment.getContent(), repliedComment.getUser().getScreenName());
        } else {
            repliedCommentContent.setVisibility(View.GONE);
        }

        commentBottomTitle.setText(commentUpdateEntry.getItem().getMetadata());
        updateBottomTitleLayout.setTag(updateEntryPosition);
        // The layout and the text both carry the displayed detail, so a tag read from either view
        // gives the same comment.
        commentContentLayout.setTag(displayCommentDetail);
        commentContent.setTag(displayCommentDetail);
    }
}
