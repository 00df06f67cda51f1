package com.qualeto.model.domain.mobile;

/**
 * A user with a taste like the reader's liked the article.
 */
public class MobileSimilarUserReason extends MobileReason {
    private MobileUser user;

    MobileSimilarUserReason() {
    }

    public MobileUser getUser() {
        return user;
    }
}
