/*
 * Base activity that watches every touch for horizontal flings. It routes left and right flings to
 * overridable hooks: by default a left fling is ignored and a right fling finishes the activity.
 */
package com.qualeto.android.controller.activity;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.qualeto.android.controller.detector.ActivitySwitchListener;

public abstract class FlingGestureRoboActivity extends TrackedThemeRoboActivity {
	private GestureDetector activitySwitchDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener forwards to this activity's hooks, so subclasses override onFlingLeft or
		// onFlingRight instead of the listener.
		activitySwitchDetector = new GestureDetector(getApplicationContext(), new ActivitySwitchListener(getApplicationContext()) {

			@Override
			protected boolean onFlingLeft() {
				return FlingGestureRoboActivity.this.onFlingLeft();
			}

			@Override
			protected boolean onFlingRight() {
				return FlingGestureRoboActivity.this.onFlingRight();
			}

		});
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
		// The detector's return value is ignored, so fling detection never stops the normal touch
		// dispatch.
		activitySwitchDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
}
