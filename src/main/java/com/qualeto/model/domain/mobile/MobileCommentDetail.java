/*
 * Pairs a fixed comment with its like count and whether the login user liked it; the two like
 * fields have setters, so they can change on the same object.
 */
package com.qualeto.model.domain.mobile;

/**
 * A comment with its like count and the login user's like.
 */
public class MobileCommentDetail {
    private MobileComment comment;
    private long likeCount;
    private boolean likedByLogin;

    MobileCommentDetail() {
    }

    public MobileCommentDetail(MobileComment comment, long likeCount, boolean likedByLogin) {
        this.comment = comment;
        this.likeCount = likeCount;
        this.likedByLogin = likedByLogin;
    }

    public MobileComment getComment() {
        return comment;
    }

    public long getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(long likeCount) {
        this.likeCount = likeCount;
    }

    public boolean isLikedByLogin() {
        return likedByLogin;
    }

    /**
     * The flag and the count are set apart: setting the flag to true does not raise the count, so
     * a caller changes both, e.g. the count from 3 to 4.
     */
    public void setLikedByLogin(boolean likedByLogin) {
        this.likedByLogin = likedByLogin;
    }
}
