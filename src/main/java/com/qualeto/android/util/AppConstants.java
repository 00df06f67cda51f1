/*
 * Adds string keys and a fixed label to those inherited from Constants, so callers can reach both
 * sets through AppConstants.
 */
package com.qualeto.android.util;

public class AppConstants extends Constants {
    
    public static final String EXTRA_SHARE_TYPE = "shareType";
    public static final String EXTRA_SKIP_COVER = "skipCover";
    public static final String ALL_ARTICLES = "全部文章";
    
    public static final String EXTRA_TITLE = "title"; 
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_PRIVACY = "privacy";
}
