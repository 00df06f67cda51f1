package com.qualeto.android.model.domain;

import com.qualeto.android.commons.R;

/**
 * The updates of a user a screen shows: all his updates, the comments of his that others liked,
 * or the articles he liked. Each names the screen that shows it.
 */
public enum UserUpdateType {
    UPDATE(R.string.uri_user_component), COMMENT_LIKED_BY(R.string.uri_liked_comments_component), LIKED_ITEM(
            R.string.uri_user_like_items_component);

    private int uri;

    private UserUpdateType(int uri) {
        this.uri = uri;
    }

    public int getUri() {
        return uri;
    }
}
