package com.qualeto.android.model.domain;

/**
 * What an offline download fetches: the articles with their images, or their text only. The
 * order is that of R.array.offline_donwload_modes.
 */
public enum OfflineDownloadMode {
    DOWNLOAD_ALL, TEXT_ONLY
}
