package com.qualeto.android.controller.activity;

/**
 * Told by a fragment that the data it shows has changed, so the host can refresh what depends on
 * it.
 */
public interface DataChangeListener {
    void onDataChanged();
}
