/*
 * Holds one private message with its two users, its text, its read state and its time.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

/**
 * A private message from one user to another.
 */
public class MobilePrivateMsg {
    /**
     * Null on a message that was not sent yet.
     */
    private String id;
    private MobileUser sender;
    private MobileUser receiver;
    private String content;
    private boolean read;
    private Date creationTime;

    MobilePrivateMsg() {
    }

    /**
     * Sets all six fields; pass null as the id for a message that was not sent yet.
     */
    public MobilePrivateMsg(String id, MobileUser sender, MobileUser receiver, String content, boolean read,
            Date creationTime) {
        this.id = id;
        this.sender = sender;
        this.receiver = receiver;
        this.content = content;
        this.read = read;
        this.creationTime = creationTime;
    }

    public String getId() {
        return id;
    }

    /**
     * This is the only setter, so a message built with a null id can take its id once it is sent,
     * while the other fields stay as built.
     */
    public void setId(String id) {
        this.id = id;
    }

    public MobileUser getSender() {
        return sender;
    }

    public MobileUser getReceiver() {
        return receiver;
    }

    public String getContent() {
        return content;
    }

    public Date getCreationTime() {
        return creationTime;
    }
}
