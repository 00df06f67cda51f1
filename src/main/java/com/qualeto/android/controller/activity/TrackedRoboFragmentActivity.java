package com.qualeto.android.controller.activity;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.detector.ActivitySwitchListener;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.ActivityService;

import roboguice.activity.RoboFragmentActivity;

/**
 * The fragment-hosting counterpart of TrackedThemeRoboActivity: tracked by ActivityService, in the
 * day or night theme, and switched by a fling (a right fling finishes it unless overridden).
 * Subclasses that handle touches themselves call trackedDispatchTouchEvent, which skips the
 * fling detector.
 */
public abstract class TrackedRoboFragmentActivity extends RoboFragmentActivity implements ThemeContext {
    @Inject
    protected PreferencesHelper prefHelper;
    @Inject
    private ActivityService activityService;

    protected ThemeMode themeMode;
    protected GestureDetector activitySwitchDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityService.add(this, isAuthenticationActivity());
        themeMode = prefHelper.get(ThemeMode.class, R.id.current_theme, ThemeMode.DAY);
        if (!themeMode.isDayMode()) {
            setTheme(getNightTheme());
        }
        activitySwitchDetector = new GestureDetector(getApplicationContext(), new ActivitySwitchListener(getApplicationContext()) {
            @Override
            protected boolean onFlingLeft() {
                return TrackedRoboFragmentActivity.this.onFlingLeft();
            }

            @Override
            protected boolean onFlingRight() {
                return TrackedRoboFragmentActivity.this.onFlingRight();
            }
        });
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
     * Login and registration screens answer true: they are tracked as temporary, and a successful
     * login finishes them.
     */
    protected boolean isAuthenticationActivity() {
        return false;
    }

    protected boolean onFlingLeft() {
        return false;
    }

    protected boolean onFlingRight() {
        finish();
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every touch; its result is ignored so the views still get the event.
        activitySwitchDetector.onTouchEvent(ev);
        return trackedDispatchTouchEvent(ev);
    }

    protected boolean trackedDispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A finishing screen stops counting before its onDestroy runs.
        if (isFinishing()) {
            activityService.remove(this);
        }
    }

    @Override
    protected void onDestroy() {
        activityService.remove(this);
        super.onDestroy();
    }
}
