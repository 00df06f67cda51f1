/*
 * Two sort orders, TIME_DESC and HOT_DESC, each holding a day icon, a night icon and a label, all
 * drawable ids from the commons R class. Callers choose getImageResId or getImageNightResId
 * themselves, based on the current theme.
 */
package com.qualeto.android.model.domain;

import com.qualeto.android.commons.R;

public enum Order {
    TIME_DESC(R.drawable.ic_sort_by_time, R.drawable.ic_sort_by_time_night, "按最新排序"), HOT_DESC(
            R.drawable.ic_sort_by_hot, R.drawable.ic_sort_by_hot_night, "按最热排序");

    private int imageResId;
    private int imageNightResId;
    private String description;

    private Order(int imageResId, int imageNightResId, String description) {
        this.imageResId = imageResId;
        this.imageNightResId = imageNightResId;
        this.description = description;
    }

    public int getImageResId() {
        return imageResId;
    }

    public int getImageNightResId() {
        return imageNightResId;
    }

    public String getDescription() {
        return description;
    }
}
