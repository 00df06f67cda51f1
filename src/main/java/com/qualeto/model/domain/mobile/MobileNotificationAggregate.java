package com.qualeto.model.domain.mobile;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * Notifications of one type shown together, such as the new followers. The notifications about
 * an article are gathered in a MobileUpdateNotificationAggregate.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
@JsonSubTypes({ @JsonSubTypes.Type(MobileNotificationAggregate.class),
        @JsonSubTypes.Type(MobileUpdateNotificationAggregate.class) })
public class MobileNotificationAggregate {
    private List<MobileNotification> notifications = new ArrayList<MobileNotification>();

    MobileNotificationAggregate() {
    }

    public List<MobileNotification> getNotifications() {
        return notifications;
    }
}
