package com.qualeto.model.domain.mobile;

/**
 * A notification about an article: an @, a comment, a like of the article or of a comment on it.
 */
public class MobileArticleNotification extends MobileNotification {
    private MobileItem item;

    MobileArticleNotification() {
    }

    public MobileItem getItem() {
        return item;
    }
}
