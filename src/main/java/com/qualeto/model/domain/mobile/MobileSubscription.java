package com.qualeto.model.domain.mobile;

/**
 * A subscription: a site or a topic that gives a channel of articles.
 */
public class MobileSubscription extends IdModel {
    private static final long serialVersionUID = 1L;

    private String name;
    private String imageUrl;
    private String description;

    MobileSubscription() {
    }

    public MobileSubscription(String id, String name, String imageUrl, String description) {
        super(id);
        this.name = name;
        this.imageUrl = imageUrl;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
