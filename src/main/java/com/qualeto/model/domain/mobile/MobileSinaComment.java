package com.qualeto.model.domain.mobile;

import java.util.Date;

/**
 * A Weibo comment on an article, by a Weibo user who may also have an account here.
 */
public class MobileSinaComment {
    private String id;
    private String content;
    private String weiboName;
    private String weiboAvatar;
    /**
     * The screen name of the commenter's account here, null if there is none.
     */
    private String qualetoScreenName;
    private Date commentTime;
    private boolean verified;
    private boolean likedByLoginUser;
    private long likedCount;

    MobileSinaComment() {
    }

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public String getWeiboName() {
        return weiboName;
    }

    public String getWeiboAvatar() {
        return weiboAvatar;
    }

    public String getQualetoScreenName() {
        return qualetoScreenName;
    }

    public Date getCommentTime() {
        return commentTime;
    }

    public boolean isVerified() {
        return verified;
    }

    public boolean isLikedByLoginUser() {
        return likedByLoginUser;
    }

    public void setLikedByLoginUser(boolean likedByLoginUser) {
        this.likedByLoginUser = likedByLoginUser;
    }

    public long getLikedCount() {
        return likedCount;
    }

    public void setLikedCount(long likedCount) {
        this.likedCount = likedCount;
    }
}
