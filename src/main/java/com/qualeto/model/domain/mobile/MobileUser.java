package com.qualeto.model.domain.mobile;

/**
 * A user. Two instances with the same id are the same user.
 */
public class MobileUser {
    private String id;
    private String screenName;
    /**
     * The unique name the server knows the user by (the follow requests send it).
     */
    private String name;
    private String imageName;
    private String description;
    /**
     * True for an account of the old site, which has to register again.
     */
    private boolean legacy;

    MobileUser() {
    }

    public MobileUser(String id, String screenName, String name, String imageName, String description) {
        this.id = id;
        this.screenName = screenName;
        this.name = name;
        this.imageName = imageName;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getScreenName() {
        return screenName;
    }

    public String getName() {
        return name;
    }

    public String getImageName() {
        return imageName;
    }

    public String getDescription() {
        return description;
    }

    public boolean isLegacy() {
        return legacy;
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MobileUser)) {
            return false;
        }
        MobileUser other = (MobileUser) obj;
        return id == null ? other.id == null : id.equals(other.id);
    }

    @Override
    public String toString() {
        return "MobileUser [id=" + id + ", screenName=" + screenName + "]";
    }
}
