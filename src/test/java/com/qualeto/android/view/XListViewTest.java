/*
 * Exercises XListView's pull-to-refresh header and its load-more footer against a three-item
 * ArrayAdapter. Listener calls are counted in refreshes and loads, and change notifications on the
 * raw adapter in notifications. setUp builds the list in a fresh activity and runs the main
 * looper, so the first layout has already happened before each test. The tests then alternate
 * touches or layout requests with idle() so that posted work runs before each assertion.
 */
package com.qualeto.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.database.DataSetObserver;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XListViewTest {
    private XListView list;
    private ArrayAdapter<String> adapter;
    private int refreshes;
    private int loads;
    /**
     * Counts onChanged on the raw adapter; the tests use it to see whether a completion method
     * asked the data to refresh, and how many times.
     */
    private int notifications;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new XListView(activity, null);
        adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] {"a", "b", "c"});
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifications++;
            }
        });
        list.setAdapter(adapter);
        list.setOnRefreshListener(new XListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshes++;
            }
        });
        list.setOnLoadMoreListener(new XListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loads++;
            }
        });
        activity.setContentView(list);
        idle();
    }

    @Test
    public void pullingTheOneHeaderDownRefreshesAndCompletionNotifiesOnce() {
        // With exactly one header the wrapper is offset by one, so wrapper position 1 is the first
        // data item "a".
        HeaderViewListAdapter wrapper = (HeaderViewListAdapter) list.getAdapter();
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals("a", wrapper.getItem(1));

        // A 240 px pull in total (20 to 260), released, is expected to cross the refresh threshold
        // and call onRefresh once.
        touch(MotionEvent.ACTION_DOWN, 20);
        touch(MotionEvent.ACTION_MOVE, 120);
        touch(MotionEvent.ACTION_MOVE, 260);
        touch(MotionEvent.ACTION_UP, 260);
        assertEquals(1, refreshes);

        // Completion returns true and notifies only while a refresh is pending; the second call
        // returns false and adds no notification.
        assertTrue(list.onRefreshComplete());
        assertEquals(1, notifications);
        assertFalse(list.onRefreshComplete());
        assertEquals(1, notifications);

        // a short pull folds back without refreshing
        touch(MotionEvent.ACTION_DOWN, 20);
        // A 20 px pull stays short. showLoadingState then enters the refreshing state without
        // calling the listener, so refreshes stays 1, yet the next completion still returns true.
        touch(MotionEvent.ACTION_MOVE, 40);
        touch(MotionEvent.ACTION_UP, 40);
        list.showLoadingState();
        assertEquals(1, refreshes);
        assertTrue(list.onRefreshComplete());
    }

    @Test
    public void reachingTheFooterLoadsMoreOnceAndNotWhileTheContentIsReplaced() {
        // Load-more starts disabled, so an extra looper pass after setUp must not load.
        idle();
        assertEquals(0, loads);

        // Once enabled, the next layout pass is expected to reach the footer and call onLoadMore
        // exactly once.
        list.enableLoadMore(true);
        list.requestLayout();
        idle();
        assertEquals(1, loads);
        // Completion notifies once, and the looper pass that follows must not start a second load
        // by itself.
        list.onLoadMoreComplete();
        assertEquals(1, notifications);
        idle();
        assertEquals(1, loads);

        // A reload began: the old content's footer loads nothing until the new content enables it.
        list.resetAutoLoadMoreState();
        list.requestLayout();
        idle();
        assertEquals(1, loads);
        list.enableLoadMore(true);
        list.requestLayout();
        idle();
        // Only after load-more is enabled again does a layout load a second time.
        assertEquals(2, loads);
    }

    private void touch(int action, int y) {
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 50, y, 0));
    }

    /**
     * Runs every task queued on the main looper, including layout passes and posted runnables.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
