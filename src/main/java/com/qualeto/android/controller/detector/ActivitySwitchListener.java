package com.qualeto.android.controller.detector;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Turns a fast, mostly horizontal fling into onFlingLeft or onFlingRight, which screens use to
 * switch to the next or previous screen. Both do nothing by default.
 */
public class ActivitySwitchListener extends GestureDetector.SimpleOnGestureListener {
    /**
     * The shortest horizontal distance that counts as a switch, in dp.
     */
    private static final int MIN_DISTANCE_DP = 80;

    private final int minDistance;
    private final int minVelocity;

    public ActivitySwitchListener(Context context) {
        minDistance = (int) (MIN_DISTANCE_DP * context.getResources().getDisplayMetrics().density);
        minVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null || e2 == null) {
            return false;
        }
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        // A fling counts only when it moves at least twice as far sideways as up or down.
        if (Math.abs(dx) < minDistance || Math.abs(dx) < 2 * Math.abs(dy)
                || Math.abs(velocityX) < minVelocity) {
            return false;
        }
        return dx > 0 ? onFlingRight() : onFlingLeft();
    }

    protected boolean onFlingLeft() {
        return false;
    }

    protected boolean onFlingRight() {
        return false;
    }
}
