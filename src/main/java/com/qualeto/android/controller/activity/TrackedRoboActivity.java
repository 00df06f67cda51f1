package com.qualeto.android.controller.activity;

import android.os.Bundle;

import com.google.inject.Inject;
import com.qualeto.android.model.service.ActivityService;

import roboguice.activity.RoboActivity;

/**
 * A RoboActivity that ActivityService tracks while it lives, so that the app can find its screens
 * and finish them (after a login, a logout or a theme change).
 */
public abstract class TrackedRoboActivity extends RoboActivity {
    @Inject
    private ActivityService activityService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityService.add(this, isAuthenticationActivity());
    }

    /**
     * Login and registration screens answer true: they are tracked as temporary, and a successful
     * login finishes them.
     */
    protected boolean isAuthenticationActivity() {
        return false;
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
