/*
 * Holds the login user's push switches, read only through getters.
 */
package com.qualeto.model.domain.mobile;

/**
 * Which push messages the login user gets.
 */
public class MobilePushOptions {
    private boolean pushMessage;
    private boolean pushNewPrivateMsg;
    private boolean pushNewFollowing;
    private boolean pushAt;
    private boolean pushCommentLiked;
    private boolean pushFriendJoin;
    /**
     * Unlike the other switches, this one is a Boolean, so it can be null when no value was given;
     * unboxing a null into a boolean, as in if (getPushDiscuss()), throws NullPointerException.
     */
    private Boolean pushDiscuss;

    MobilePushOptions() {
    }

    public boolean isPushMessage() {
        return pushMessage;
    }

    public boolean isPushNewPrivateMsg() {
        return pushNewPrivateMsg;
    }

    public boolean isPushNewFollowing() {
        return pushNewFollowing;
    }

    public boolean isPushAt() {
        return pushAt;
    }

    public boolean isPushCommentLiked() {
        return pushCommentLiked;
    }

    public boolean isPushFriendJoin() {
        return pushFriendJoin;
    }

    public Boolean getPushDiscuss() {
        return pushDiscuss;
    }
}
