/*
 * Builds the recommended-apps screen, waits for the stub server's apps to show, renames one app in
 * the store and pulls the list until the new name appears. Then it taps a download button and
 * checks that a VIEW intent for that app's link was started. findText looks up views by text in
 * the screen's window, and pull sends a touch gesture made of raw events.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.qualeto.android.R;
import com.qualeto.android.testing.AppHarness;
import com.qualeto.stub.server.Store;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The recommended apps: listed, pulled to refresh, and a download link opened.
 */
@RunWith(RobolectricTestRunner.class)
public class RecommendedAppsTest {
    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void theAppsAreListedRefreshedByAPullAndADownloadLinkOpens() throws Exception {
        RecommendedAppsActivity screen = Robolectric.buildActivity(RecommendedAppsActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.list_view);
        app.waitUntil("the apps are listed", () -> findText(screen, "随手记事") && findText(screen, "天天天气"));

        Store.RecommendedApp notes = app.store().recommendedApps().get(0);
        // The server answers from this object, so only a refresh can bring the new name to the
        // screen.
        notes.name = "随手记事 2";
        pull(list);
        app.waitUntil("the list shows the server's new name", () -> findText(screen, "随手记事 2"));

        app.tap(screen, "下载");
        Intent download = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://apps.example.com/notes.apk", download.getDataString());
    }

    private static boolean findText(RecommendedAppsActivity screen, String text) {
        ArrayList<View> found = new ArrayList<View>();
        // The match is on text that contains the string, so 随手记事 also matches 随手记事 2; the refresh
        // wait therefore looks for the full new name, and only the first match's visibility is
        // checked.
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty() && found.get(0).isShown();
    }

    /**
     * A finger's pull down the list, from its top.
     */
    private static void pull(ListView list) {
        // Every event carries the same down time, so together they form one gesture.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, 20, 0));
        // Moves from y 40 to y 400 in steps of 20 pixels, 19 moves in all, before lifting at 400.
        for (int y = 40; y <= 400; y += 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 50, 400, 0));
    }
}
