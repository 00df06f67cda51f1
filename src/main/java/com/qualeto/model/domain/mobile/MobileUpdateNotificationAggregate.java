package com.qualeto.model.domain.mobile;

import java.util.ArrayList;
import java.util.List;

/**
 * The notifications about one article: who liked it, and the comments on it with who liked each.
 */
public class MobileUpdateNotificationAggregate extends MobileNotificationAggregate {
    private MobileItem item;
    private List<MobileArticleNotification> itemLikeNotifications = new ArrayList<MobileArticleNotification>();
    private List<MobileCommentNotificationGroup> commentNotificationGroups = new ArrayList<MobileCommentNotificationGroup>();

    MobileUpdateNotificationAggregate() {
    }

    public MobileItem getItem() {
        return item;
    }

    public List<MobileArticleNotification> getItemLikeNotifications() {
        return itemLikeNotifications;
    }

    public List<MobileCommentNotificationGroup> getCommentNotificationGroups() {
        return commentNotificationGroups;
    }
}
