package com.qualeto.android.model.domain;

import com.qualeto.model.domain.mobile.MobileNotificationAggregate;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the notification aggregates in the cache file, so that each keeps its subclass there.
 */
public class NotificationAggregatesWrapper {
    private List<MobileNotificationAggregate> notificationAggregates;

    public NotificationAggregatesWrapper() {
        this(new ArrayList<MobileNotificationAggregate>());
    }

    public NotificationAggregatesWrapper(List<MobileNotificationAggregate> notificationAggregates) {
        this.notificationAggregates = notificationAggregates;
    }

    public List<MobileNotificationAggregate> getNotificationAggregates() {
        return notificationAggregates;
    }
}
