/*
 * Holds an article's id, title, thumbnail and creation time, read only through getters.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

/**
 * An article.
 */
public class MobileItem {
    private String id;
    /**
     * The title text.
     */
    private String metadata;
    private String thumbnailUrl;
    private Date creationTime;

    MobileItem() {
    }

    public String getId() {
        return id;
    }

    public String getMetadata() {
        return metadata;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    /**
     * Shows only the id and the title, e.g. MobileItem [id=a1, metadata=News], and leaves out the
     * thumbnail and the time.
     */
    @Override
    public String toString() {
        return "MobileItem [id=" + id + ", metadata=" + metadata + "]";
    }
}
