/*
 * Holds the name, text, logo address and download address of one recommended app; it has no
 * setters and only a package-level constructor, so code outside the package can only read it.
 */
package com.qualeto.model.domain.mobile;

/**
 * An app recommended to the user.
 */
public class MobileRecommendedApp {
    private String name;
    private String description;
    private String logoUrl;
    private String downloadUrl;

    MobileRecommendedApp() {
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
