/*
 * Adds the liked comment, with its counts, to the fields of a MobileUpdateEntry; it has no setter.
 */
package com.qualeto.model.domain.mobile;

/**
 * A user liked a comment.
 */
public class MobileCommentLikeUpdateEntry extends MobileUpdateEntry {
    private MobileCommentDetail commentDetail;

    MobileCommentLikeUpdateEntry() {
    }

    public MobileCommentDetail getCommentDetail() {
        return commentDetail;
    }
}
