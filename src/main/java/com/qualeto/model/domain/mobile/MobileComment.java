/*
 * Holds one comment with its author, its article, its text and its time; only the constructors set
 * fields, so a built comment does not change.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

/**
 * A comment on an article, maybe a reply to another comment.
 */
public class MobileComment {
    private String id;
    private MobileUser user;
    private MobileItem item;
    private String content;
    private Date commentTime;
    /**
     * Null unless the comment replies to another.
     */
    private String repliedCommentId;

    MobileComment() {
    }

    /**
     * A reply keeps only the other comment's id, not that comment itself, so showing what it
     * answers needs the other comment looked up elsewhere.
     */
    public MobileComment(String id, MobileUser user, MobileItem item, String content, Date commentTime,
            String repliedCommentId) {
        this.id = id;
        this.user = user;
        this.item = item;
        this.content = content;
        this.commentTime = commentTime;
        this.repliedCommentId = repliedCommentId;
    }

    public String getId() {
        return id;
    }

    public MobileUser getUser() {
        return user;
    }

    public MobileItem getItem() {
        return item;
    }

    public String getContent() {
        return content;
    }

    public Date getCommentTime() {
        return commentTime;
    }

    public String getRepliedCommentId() {
        return repliedCommentId;
    }
}
