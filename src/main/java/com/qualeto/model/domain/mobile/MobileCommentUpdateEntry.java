package com.qualeto.model.domain.mobile;

/**
 * A user commented on an article, maybe replying to another comment.
 */
public class MobileCommentUpdateEntry extends MobileUpdateEntry {
    /**
     * True when the comment replies to another one.
     */
    private boolean reply;
    private MobileCommentDetail commentDetail;
    /**
     * Null when the comment replies to none, or the replied one was deleted.
     */
    private MobileCommentDetail repliedCommentDetail;

    MobileCommentUpdateEntry() {
    }

    /**
     * The update of the comment's own author, at the comment's time, on the comment's article.
     */
    public MobileCommentUpdateEntry(boolean reply, MobileCommentDetail commentDetail,
            MobileCommentDetail repliedCommentDetail) {
        super(commentDetail.getComment().getUser(), commentDetail.getComment().getCommentTime(), commentDetail
                .getComment().getItem());
        this.reply = reply;
        this.commentDetail = commentDetail;
        this.repliedCommentDetail = repliedCommentDetail;
    }

    public MobileCommentDetail getCommentDetail() {
        return commentDetail;
    }

    public MobileCommentDetail getRepliedCommentDetail() {
        return repliedCommentDetail;
    }

    public void setRepliedCommentDetail(MobileCommentDetail repliedCommentDetail) {
        this.repliedCommentDetail = repliedCommentDetail;
    }
}
