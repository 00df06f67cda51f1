package com.qualeto.model.domain.mobile;

import java.util.ArrayList;
import java.util.List;

/**
 * A comment of a notification aggregate and the users who liked it.
 */
public class MobileCommentNotificationGroup {
    private MobileCommentDetail detail;
    private List<MobileUser> likedUsers = new ArrayList<MobileUser>();

    MobileCommentNotificationGroup() {
    }

    public MobileCommentDetail getDetail() {
        return detail;
    }

    public List<MobileUser> getLikedUsers() {
        return likedUsers;
    }
}
