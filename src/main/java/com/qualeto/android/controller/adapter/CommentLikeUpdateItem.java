/*
 * Shows an update in which a comment was liked. The base class draws the like count, and this
 * class fills in the liked comment's text with its author's screen name and sets the bottom title
 * from the entry's item metadata. displaySpecific expects a MobileCommentLikeUpdateEntry and tags
 * views with the entry position and comment detail so they can be looked up later.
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
import com.qualeto.model.domain.mobile.MobileCommentLikeUpdateEntry;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;

public class CommentLikeUpdateItem extends CommentLikeCountUpdateItem {
    // 评论内容。
    private SectionClickableTextView likedCommentContent;

    private TextView commentLikeBottomTitle;
    private FrameLayout updateBottomTitleLayout;
    private LinearLayout headerContainer;

    public CommentLikeUpdateItem(View itemView, String loginUserScreenName) {
        super(itemView, loginUserScreenName);
        likedCommentContent = (SectionClickableTextView) itemView.findViewById(R.id.comment_content);
        commentLikeBottomTitle = (TextView) itemView.findViewById(R.id.title);
        updateBottomTitleLayout = (FrameLayout) itemView.findViewById(R.id.update_bottom_title_layout);
        headerContainer = (LinearLayout) itemView.findViewById(R.id.like_comment_update_container);
        // A clickable view handles its own taps even without a listener, so taps on the header do
        // not pass through to the parent item view.
        headerContainer.setClickable(true);

        // Gives the base class the string resource that describes a like update.
        setTypeDescId(R.string.update_comment_like_desc);
    }

    @Override
    protected void displaySpecific(int updateEntryPosition, MobileUpdateEntry updateEntry, ImageLoader imageLoader, ImageDisplayPolicy imageDisplayPolicy, boolean hideWebSiteName, boolean hideDisplayTime) {
        // Any other entry type throws ClassCastException here.
        MobileCommentLikeUpdateEntry likeUpdateEntry = (MobileCommentLikeUpdateEntry) updateEntry;
        MobileCommentDetail displayCommentDetail = likeUpdateEntry.getCommentDetail();
        displayLikeCount(displayCommentDetail);

        MobileComment displayComment = displayCommentDetail.getComment();
        // Unlike the plain comment update, the author's screen name is passed along with the
        // content.
        TextUtil.setCommentContent(likedCommentContent, displayComment.getContent(), displayComment.getUser().getScreenName());
        commentLikeBottomTitle.setText(updateEntry.getItem().getMetadata());

        // The layout keeps the row position and the content keeps the detail, so whatever reads
        // these tags gets the row and the comment of the current binding.
        updateBottomTitleLayout.setTag(updateEntryPosition);
        likedCommentContent.setTag(displayCommentDetail);
    }
}
