/*
 * Holds the login user's notice and email settings, each with a getter and a setter, so one
 * setting can change at a time. After the no-argument constructor, the three range options and the
 * email frequency are null and both email flags are false until the fields are filled.
 */
package com.qualeto.model.domain.mobile;

/**
 * Whom the login user hears from about likes and comments, and which emails he gets.
 */
public class MobileNotifyPreference {
    /**
     * A null option, as before filling, throws NullPointerException if it is switched on or asked
     * for its ordinal.
     */
    private MobileNotifyRangeOption notifyItemLike;
    private MobileNotifyRangeOption notifyComment;
    private MobileNotifyRangeOption notifyCommentLike;
    private MobileEmailFrequency emailFollowFrequency;
    /**
     * The two email flags are plain booleans, so a missing value reads as false, not as unknown.
     */
    private boolean emailPrivateMsg;
    private boolean emailAt;

    MobileNotifyPreference() {
    }

    public MobileNotifyRangeOption getNotifyItemLike() {
        return notifyItemLike;
    }

    public void setNotifyItemLike(MobileNotifyRangeOption notifyItemLike) {
        this.notifyItemLike = notifyItemLike;
    }

    public MobileNotifyRangeOption getNotifyComment() {
        return notifyComment;
    }

    public void setNotifyComment(MobileNotifyRangeOption notifyComment) {
        this.notifyComment = notifyComment;
    }

    public MobileNotifyRangeOption getNotifyCommentLike() {
        return notifyCommentLike;
    }

    public void setNotifyCommentLike(MobileNotifyRangeOption notifyCommentLike) {
        this.notifyCommentLike = notifyCommentLike;
    }

    public MobileEmailFrequency getEmailFollowFrequency() {
        return emailFollowFrequency;
    }

    public void setEmailFollowFrequency(MobileEmailFrequency emailFollowFrequency) {
        this.emailFollowFrequency = emailFollowFrequency;
    }

    public boolean isEmailPrivateMsg() {
        return emailPrivateMsg;
    }

    public void setEmailPrivateMsg(boolean emailPrivateMsg) {
        this.emailPrivateMsg = emailPrivateMsg;
    }

    public boolean isEmailAt() {
        return emailAt;
    }

    public void setEmailAt(boolean emailAt) {
        this.emailAt = emailAt;
    }
}
