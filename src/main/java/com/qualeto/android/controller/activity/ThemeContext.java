package com.qualeto.android.controller.activity;

import com.qualeto.android.model.domain.ThemeMode;

/**
 * A context that knows whether it shows the day or the night theme. Views and adapters cast their
 * context to it to pick their day or night resources.
 */
public interface ThemeContext {
    ThemeMode themeMode();
}
