/*
 * Base of the update entries: JacksonMapper writes the "@type" name and reads it back to pick one
 * of the three listed subclasses, which tell what was done. With no setters, only the constructors
 * or direct field mapping set the fields.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * What a user did to an article, and when. The subclass tells what was done.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
@JsonSubTypes({ @JsonSubTypes.Type(MobileItemLikeUpdateEntry.class), @JsonSubTypes.Type(MobileCommentUpdateEntry.class),
        @JsonSubTypes.Type(MobileCommentLikeUpdateEntry.class) })
public abstract class MobileUpdateEntry {
    private MobileUser actionUser;
    private Date actionTime;
    private MobileItem item;

    MobileUpdateEntry() {
    }

    // Package-private, so only classes of this package can build an entry.
    MobileUpdateEntry(MobileUser actionUser, Date actionTime, MobileItem item) {
        this.actionUser = actionUser;
        this.actionTime = actionTime;
        this.item = item;
    }

    public MobileUser getActionUser() {
        return actionUser;
    }

    public Date getActionTime() {
        return actionTime;
    }

    public MobileItem getItem() {
        return item;
    }
}
