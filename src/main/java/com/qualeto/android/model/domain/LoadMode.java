package com.qualeto.android.model.domain;

/**
 * How a list loads: anew from the start (a cache may serve), refreshed from the server, or the
 * next page after the shown ones.
 */
public enum LoadMode {
    RELOAD, REFRESH, LOADMORE
}
