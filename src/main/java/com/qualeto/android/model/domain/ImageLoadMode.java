package com.qualeto.android.model.domain;

/**
 * When the app loads images: on any network, on Wi-Fi only, or never. The order is that of
 * R.array.image_load_modes.
 */
public enum ImageLoadMode {
    ALL_NETWORK, WIFI_ONLY, NO_IMAGE
}
