package com.qualeto.android.model.domain;

/**
 * The comment lists of an article, in the order of their tabs.
 */
public enum CommentListType {
    WEIBO("微博评论", "comment/weibo/list/"), QUALETO("网友评论", "comment/list/");

    private String title;
    /**
     * The server path of the list, to which the article id is appended.
     */
    private String url;

    private CommentListType(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
