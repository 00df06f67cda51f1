/*
 * Holds one notification: its kind, the user who caused it and its time. Jackson writes an "@type"
 * property with the class's type name and, when reading, uses that name to choose between this
 * class and MobileArticleNotification.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * Tells the login user that another user did something that concerns him. The notifications
 * about an article are MobileArticleNotifications.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
@JsonSubTypes({ @JsonSubTypes.Type(MobileNotification.class), @JsonSubTypes.Type(MobileArticleNotification.class) })
public class MobileNotification {

    // The kind is kept apart from the "@type" name, and nothing here ties the two together.
    public enum MobileNotificationType {
        AT, COMMENT, FOLLOW, ITEM_LIKE, COMMENT_LIKE, APP_FOLLOWING_JOIN, EMAIL_CONTACT_JOIN, INVITEE_JOIN,
        MOBILE_CONTACT_JOIN
    }

    private MobileNotificationType type;
    private MobileUser eventUser;
    private Date time;

    MobileNotification() {
    }

    public MobileNotificationType getType() {
        return type;
    }

    public MobileUser getEventUser() {
        return eventUser;
    }

    public Date getTime() {
        return time;
    }
}
