package com.qualeto.android.model.domain;

/**
 * The text posted to Weibo when the user likes an article; {title}, {summary} and {url} stand for
 * the article's. The order is that of R.array.weibo_display_style.
 */
public enum WeiboSyncStyle {
    TITLE_AND_LINK("《{title}》 {url}"), TITLE_SUMMARY_AND_LINK("《{title}》 {summary} {url}");

    private String format;

    private WeiboSyncStyle(String format) {
        this.format = format;
    }

    public String getFormat() {
        return format;
    }

    /**
     * The style of the format, TITLE_AND_LINK for a format that none has.
     */
    public static WeiboSyncStyle toStyle(String format) {
        for (WeiboSyncStyle style : values()) {
            if (style.format.equals(format)) {
                return style;
            }
        }
        return TITLE_AND_LINK;
    }
}
