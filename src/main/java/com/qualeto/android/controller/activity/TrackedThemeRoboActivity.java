package com.qualeto.android.controller.activity;

import android.os.Bundle;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.PreferencesHelper;

/**
 * A tracked screen in the day or the night theme. The manifest gives its day theme; when the
 * current_theme preference is NIGHT, the theme of getNightTheme() is applied before the subclass
 * sets its content view.
 */
public abstract class TrackedThemeRoboActivity extends TrackedRoboActivity implements ThemeContext {
    @Inject
    protected PreferencesHelper prefHelper;

    protected ThemeMode themeMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        themeMode = prefHelper.get(ThemeMode.class, R.id.current_theme, ThemeMode.DAY);
        if (!themeMode.isDayMode()) {
            setTheme(getNightTheme());
        }
    }

    @Override
    public ThemeMode themeMode() {
        return themeMode;
    }

    /**
     * The R.style night theme of this screen.
     */
    protected abstract int getNightTheme();
}
