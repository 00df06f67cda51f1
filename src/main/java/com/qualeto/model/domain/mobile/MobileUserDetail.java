/*
 * Holds one user's counters and connected-app names as read from JSON. There are no setters and
 * only a package-private constructor, so values come from direct field mapping, and every counter
 * is zero until set.
 */
package com.qualeto.model.domain.mobile;

import java.util.HashMap;
import java.util.Map;

/**
 * The counters of a user and the names of his accounts on the apps he connected.
 */
public class MobileUserDetail {
    private long numLikeActivities;
    private long numFollowings;
    private long numFans;
    private long numCommentLikesByOthers;
    private long numCollectionItems;
    private long numPublicCollectionItems;
    /**
     * Holds only the connected apps.
     */
    private Map<MobileSocialConnectApp, String> appUserNames = new HashMap<MobileSocialConnectApp, String>();

    MobileUserDetail() {
    }

    public long getNumLikeActivities() {
        return numLikeActivities;
    }

    public long getNumFollowings() {
        return numFollowings;
    }

    public long getNumFans() {
        return numFans;
    }

    public long getNumCommentLikesByOthers() {
        return numCommentLikesByOthers;
    }

    public long getNumCollectionItems() {
        return numCollectionItems;
    }

    public long getNumPublicCollectionItems() {
        return numPublicCollectionItems;
    }

    /**
     * Returns the map itself, so a caller's changes show in this detail; it starts empty, not
     * null.
     */
    public Map<MobileSocialConnectApp, String> getAppUserNames() {
        return appUserNames;
    }
}
