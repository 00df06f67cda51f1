package com.qualeto.android.model.domain;

/**
 * What the id of a user list names: an article (its likers) or a comment (its likers).
 */
public enum UserListIdType {
    ITEM_ID, COMMENT_ID
}
