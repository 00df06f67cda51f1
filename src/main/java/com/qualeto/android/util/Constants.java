/*
 * Holds shared string keys, paths, class names and numeric tuning values used across the app as
 * compile-time constants. Nothing here has state or behaviour except one prebuilt Jackson type
 * token. AppConstants extends this class, so every field here can also be read through
 * AppConstants.
 */
package com.qualeto.android.util;

import java.util.List;

import org.codehaus.jackson.type.TypeReference;

public class Constants {
	public static final String TWO_SPACES = "  ";

    public static final String ONE_SPACES = " ";

    public static final String EXTRA_ITEM_ID = "itemId";

    public static final String EXTRA_INDEX = "index";

    public static final String EXTRA_NOTIFICATION_TYPE = "notificationType";

    public static final String EXTRA_FOLDER_ID = "folderId";

    public static final String EXTRA_COMMENT_ID = "commentId";

    public static final String EXTRA_SCREEN_NAME = "screenName";

    public static final String EXTRA_COMMENT = "comment";

    /**
     * Anonymous subclass captures the full generic type List<String> at runtime, which Jackson
     * needs to deserialize a JSON array into a list of strings instead of raw objects; it is built
     * once and shared.
     */
    public static final TypeReference<List<String>> TYPE_REF_LIST_STRING = new TypeReference<List<String>>() {
    };

    public static final String EXTRA_SUBSCRIPTION_INFO = "mobileSubscriptionInfo";

    public static final String EXTRA_NUM_USERS_COMMENT_IT = "numUsersCommentIt";

    public static final String EXTRA_NUM_WEIBO_COMMENT_IT = "numWeiboCommentIt";

    /**
     * Relative path with no leading slash, so it is meant to be joined onto a base URL elsewhere.
     */
    public static final String URL_BATCH_LOAD_ARTICLE_CONTENT = "batch/item/contents/v4";

    /**
     * Fully qualified class name kept as a string, so it can be compared against or used to look
     * up the service without a compile-time reference to its class.
     */
    public static final String OFFLINE_DOWNLOAD_SERVICE_CLASS_NAME = "com.qualeto.android.service.OfflineDownloadService";

    public static final String META_UMENG_CHANNEL = "UMENG_CHANNEL";
    
    public static final String META_WEIXIN_APP_ID = "WEIXIN_APP_ID";
    
    public static final String META_QUALETO_CODE_VERSION = "QUALETO_CODE_VERSION";

    public static final int DOUBLE_CLICK_INTERVAL = 2000;

    public static final int CONTENT_MAX_LENGTH = 300;

    /**
     * Charset name for APIs that take an encoding as a string.
     */
    public static final String UTF8 = "UTF-8";

    public static final String ARTICLE_CONTENT_ELEMENT_ID = "article";

    public static final float READER_ITEM_IMAGE_HEIGHT_RATIO = 1.7f;

    public static final int XLISTVIEW_ARROW_ROTATE_ANIM_DURATION = 180;

    public static final int POPUP_WINDOW_DELAY_DISMISS_IN_MS = 50;

    /*
     * Dialog width as a fraction of the screen width
     */
    public static final double DIALOG_WIDTH_RATIO = 0.97;

}
