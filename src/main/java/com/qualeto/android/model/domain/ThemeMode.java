package com.qualeto.android.model.domain;

/**
 * The day and night looks of the app. The order matters: switching flips the ordinal.
 */
public enum ThemeMode {
    DAY, NIGHT;

    public boolean isDayMode() {
        return this == DAY;
    }
}
