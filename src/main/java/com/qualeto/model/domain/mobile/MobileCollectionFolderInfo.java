/*
 * Holds one collection folder as the app shows it: who owns it, who may see it, its cover image
 * and its article count. The id and the owner are set only by the constructors, while the name,
 * privacy, cover image and count have setters, so a folder already shown can be changed in place.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

/**
 * A collection folder of a user and how many articles it holds.
 */
public class MobileCollectionFolderInfo {
    private String id;
    private String folderName;
    private MobileUser owner;
    private MobilePrivacy privacy;
    /**
     * The image of the folder's latest article, null when it has none.
     */
    private String obImageId;
    private Date lastUpdateTime;
    private long collectionCount;

    /**
     * Leaves every reference null and the count 0 until the fields are filled.
     */
    MobileCollectionFolderInfo() {
    }

    /**
     * Takes every field at once, including the time of the last update.
     */
    public MobileCollectionFolderInfo(String id, String folderName, MobileUser owner, MobilePrivacy privacy,
            String obImageId, Date lastUpdateTime, long collectionCount) {
        this.id = id;
        this.folderName = folderName;
        this.owner = owner;
        this.privacy = privacy;
        this.obImageId = obImageId;
        this.lastUpdateTime = lastUpdateTime;
        this.collectionCount = collectionCount;
    }

    public String getId() {
        return id;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public MobileUser getOwner() {
        return owner;
    }

    public MobilePrivacy getPrivacy() {
        return privacy;
    }

    public void setPrivacy(MobilePrivacy privacy) {
        this.privacy = privacy;
    }

    public String getObImageId() {
        return obImageId;
    }

    public void setObImageId(String obImageId) {
        this.obImageId = obImageId;
    }

    public long getCollectionCount() {
        return collectionCount;
    }

    /**
     * Nothing here ties the count to the folder's articles, so after a change the caller sets the
     * new total itself, e.g. 4 becomes 5 after one more article.
     */
    public void setCollectionCount(long collectionCount) {
        this.collectionCount = collectionCount;
    }
}
