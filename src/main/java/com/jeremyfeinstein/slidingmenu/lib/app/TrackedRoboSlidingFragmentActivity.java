package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.View;

import com.google.inject.Inject;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.ThemeContext;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.PreferencesHelper;

import roboguice.activity.RoboFragmentActivity;

/**
 * The app's sliding screen: a RoboFragmentActivity whose content lies over a left menu (the
 * behind view) and a right (secondary) menu, in the day or night theme. The subclass tracks itself
 * with ActivityService, as the main screen does.
 */
public abstract class TrackedRoboSlidingFragmentActivity extends RoboFragmentActivity implements ThemeContext {
    @Inject
    protected PreferencesHelper prefHelper;

    private ThemeMode themeMode;
    private SlidingMenu slidingMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        themeMode = prefHelper.get(ThemeMode.class, R.id.current_theme, ThemeMode.DAY);
        if (!themeMode.isDayMode()) {
            setTheme(getNightTheme());
        }
        slidingMenu = new SlidingMenu(this);
    }

    /**
     * The theme may have been switched on another screen meanwhile (settings, an article); the
     * fragments and onResumeFragments re-skin to it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        themeMode = prefHelper.get(ThemeMode.class, R.id.current_theme, ThemeMode.DAY);
    }

    @Override
    public ThemeMode themeMode() {
        return themeMode;
    }

    /**
     * The R.style night theme of this screen.
     */
    protected abstract int getNightTheme();

    /**
     * The content goes above the menus.
     */
    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        slidingMenu.attachToActivity(this);
        slidingMenu.setContent(view);
    }

    /**
     * The left menu's layout.
     */
    public void setBehindContentView(int layoutResID) {
        slidingMenu.setMenu(layoutResID);
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    public void showMenu() {
        slidingMenu.showMenu();
    }

    public void showSecondaryMenu() {
        slidingMenu.showSecondaryMenu();
    }

    public void showContent() {
        slidingMenu.showContent();
    }

    @Override
    protected void onPostResume() {
        // The fragments resume in FragmentActivity.onPostResume.
        super.onPostResume();
        onResumeFragments();
    }

    /**
     * Runs each time the screen resumes, once its fragments have resumed.
     */
    protected void onResumeFragments() {
    }
}
