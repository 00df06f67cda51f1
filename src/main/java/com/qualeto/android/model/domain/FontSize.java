/*
 * Four font size steps, each tied to the integer fontSize() returns, from 17 to 26.
 */
package com.qualeto.android.model.domain;

public enum FontSize {
    SMALL(17), NORMAL(19), LARGE(22), HUGE(26);
    private int fontSize;

    private FontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public int fontSize() {
        return fontSize;
    }
}
