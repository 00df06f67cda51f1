package com.qualeto.android.model.domain;

/**
 * The icon and the name of a share target.
 */
public class ShareItemResource {
    private int iconResId;
    private int titleResId;

    public ShareItemResource(int iconResId, int titleResId) {
        this.iconResId = iconResId;
        this.titleResId = titleResId;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getTitleResId() {
        return titleResId;
    }
}
