/*
 * Checks TouchListView's drag-and-drop protocol on four rows. While a row is held, each slot it
 * crosses gives one drag(from, to) call, which the listener applies to the backing list and
 * adapter at once. The release gives a single drop with the overall start and end positions. Row
 * centres are read from the live children, so each move aims at whatever row sits in that slot
 * after the previous reorder.
 */
package com.qualeto.android.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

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
public class TouchListViewTest {

    @Test
    public void draggingARowReordersStepByStepAndDropsOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> names = new ArrayList<String>(Arrays.asList("A", "B", "C", "D"));
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names);
        TouchListView list = new TouchListView(activity, null);
        list.setAdapter(adapter);
        final List<String> calls = new ArrayList<String>();
        list.setDragListener(new TouchListView.DragListener() {
            @Override
            public void drag(int from, int to) {
                calls.add("drag " + from + ">" + to);
                // Remove-then-insert moves exactly one element; for example, drag 0>1 on [A, B, C,
                // D] gives [B, A, C, D].
                names.add(to, names.remove(from));
                adapter.notifyDataSetChanged();
            }
        });
        list.setDropListener(new TouchListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                calls.add("drop " + from + ">" + to);
            }
        });
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();

        int x = list.getWidth() / 2;
        touch(list, MotionEvent.ACTION_DOWN, x, centerOf(list.getChildAt(0)));
        touch(list, MotionEvent.ACTION_MOVE, x, centerOf(list.getChildAt(1)));
        // Lets the relayout caused by notifyDataSetChanged run, so the child read next already
        // shows the reordered rows.
        shadowOf(Looper.getMainLooper()).idle();
        touch(list, MotionEvent.ACTION_MOVE, x, centerOf(list.getChildAt(2)));
        list.getChildAt(2).setVisibility(View.INVISIBLE); // as an adapter hides the held row's place
        touch(list, MotionEvent.ACTION_UP, x, centerOf(list.getChildAt(2)));
        // The release must make the slot hidden just above visible again.
        assertEquals(View.VISIBLE, list.getChildAt(2).getVisibility());

        // Trace: drag 0>1 gives [B, A, C, D], then drag 1>2 gives [B, C, A, D]; the drop reports
        // the whole move 0>2 once, and this drop listener changes nothing, so the list stays [B,
        // C, A, D].
        assertEquals(Arrays.asList("drag 0>1", "drag 1>2", "drop 0>2"), calls);
        assertEquals(Arrays.asList("B", "C", "A", "D"), names);
    }

    /**
     * Midpoint in list coordinates, rounded down by integer division; for example, top 48 and
     * bottom 97 give 72.
     */
    private static int centerOf(View row) {
        return (row.getTop() + row.getBottom()) / 2;
    }

    private static void touch(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
