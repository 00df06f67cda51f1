/*
 * Drives a BladeView inside a Robolectric activity with synthetic touches and checks that the item
 * listener hears one letter for each new cell the finger enters, in order. Moves that stay inside
 * the current cell, and the final release, add nothing.
 */
package com.qualeto.android.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BladeViewTest {

    @Test
    public void slidingOverTheBarPicksTheLettersUnderTheFinger() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BladeView blade = new BladeView(activity, null);
        final List<String> picked = new ArrayList<String>();
        blade.setOnItemClickListener(new BladeView.OnItemClickListener() {
            @Override
            public void onItemClick(String s) {
                picked.add(s);
            }
        });
        // 27 letters ("#" and A to Z) of 10 px each
        activity.setContentView(blade, new FrameLayout.LayoutParams(30, 270));
        // Runs the pending layout pass, so the bar has its 270 px height before any touch
        // coordinate is mapped onto a cell.
        shadowOf(Looper.getMainLooper()).idle();

        // Trace with 10 px cells: y 5 is cell 0, "#"; y 8 is still cell 0, so no repeat; y 15 is
        // cell 1, "A"; y 265 is cell 26, "Z"; the release at the same y must not report "Z" again.
        touch(blade, MotionEvent.ACTION_DOWN, 5);
        touch(blade, MotionEvent.ACTION_MOVE, 8);
        touch(blade, MotionEvent.ACTION_MOVE, 15);
        touch(blade, MotionEvent.ACTION_MOVE, 265);
        touch(blade, MotionEvent.ACTION_UP, 265);

        assertEquals(Arrays.asList("#", "A", "Z"), picked);
    }

    /**
     * Builds an event whose down time and event time are both now, at x 15 (mid-width of the 30 px
     * bar), with meta state 0.
     */
    private static void touch(BladeView view, int action, int y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 15, y, 0));
    }
}
