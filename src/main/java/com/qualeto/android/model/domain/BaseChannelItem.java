/*
 * Holds one menu channel's id, name and image URL. Equality and the hash code use the id alone, so
 * two items with the same id but different names or images are equal in sets, maps and list
 * lookups.
 */
package com.qualeto.android.model.domain;

/**
 * A channel of the main screen's menu. Channels with the same id are the same channel.
 */
public class BaseChannelItem {
    private String id;
    private String name;
    private String imageUrl;

    public BaseChannelItem(String id, String name, String imageUrl) {
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which stays consistent with equals treating two null ids as
        // equal.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BaseChannelItem)) {
            return false;
        }
        BaseChannelItem other = (BaseChannelItem) obj;
        // Name and image URL are ignored here; only the id decides.
        return id == null ? other.id == null : id.equals(other.id);
    }

    @Override
    public String toString() {
        return "BaseChannelItem [id=" + id + ", name=" + name + "]";
    }
}
