package com.qualeto.model.domain.mobile;

/**
 * The first times of a user that the app explains once.
 */
public enum MobilePrompt {
    FIRST_ITEM_LIKE, FIRST_COMMENT_LIKE, FIRST_COMMENT
}
