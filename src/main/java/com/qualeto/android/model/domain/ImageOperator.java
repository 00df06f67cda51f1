package com.qualeto.android.model.domain;

/**
 * How the server makes an article image smaller: cropped to the asked size, or scaled as the
 * thumbnail of a list row.
 */
public enum ImageOperator {
    THUMBNAIL_CROP, THUMBNAIL_ITEM
}
