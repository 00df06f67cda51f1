/*
 * Robolectric tests that drive the add-friends screen against the harness's stub store and check
 * the store after each tap. A seeded join notification makes u1 appear as a friend who joined.
 * Each follow taps the button in a list row found by its screen name, then waits until the store
 * lists the followed id. The second test recreates the activity while text sits in the search box
 * and expects the suggestions to come back.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.testing.AppHarness;
import com.qualeto.model.domain.mobile.MobileNotification.MobileNotificationType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Add friends shows one's Weibo friends who joined and suggested users, finds users by a
 * search, and follows them.
 */
@RunWith(RobolectricTestRunner.class)
public class AddFriendsTest {
    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void zhouFollowsHisWeiboFriendASuggestedUserAndOneHeSearchedFor() throws Exception {
        // Seeds the friend-joined notification for u2 about u1; the unread-count assertion below
        // checks that opening the screen marked it read.
        app.store().addNotification("u2", MobileNotificationType.APP_FOLLOWING_JOIN, "u1", null, null);
        // Logged in before the activity is built, so its setup loads lists for u2, the id the
        // store is queried with below.
        app.login("zhou@example.com");
        AddFriendsActivity screen = Robolectric.buildActivity(AddFriendsActivity.class).setup().get();
        // Rows fill in asynchronously, so the test waits for both names; asserting at once could
        // meet an empty list.
        app.waitUntil("friends and suggestions show", () -> app.shows(screen, "林小夕") && app.shows(screen, "安小雨"));
        // He has seen the friend who joined: the counter that the main screen polls is read.
        assertEquals(0, app.store().unreadCount("u2").numFriendNotification);
        assertTrue(app.shows(screen, "新浪微博：林小夕的微博"));

        follow(screen, R.id.list_view, "林小夕");
        // Each follow is confirmed in the store, not on screen; u1, u3 and u4 are the store ids of
        // the three users tapped.
        app.waitUntil("zhou follows his Weibo friend", () -> app.store().followings("u2").contains("u1"));
        follow(screen, R.id.list_view, "安小雨");
        app.waitUntil("zhou follows the suggested user", () -> app.store().followings("u2").contains("u3"));

        // Search results go to search_list, a different ListView from the friends and suggestions
        // list, so later lookups pass that id.
        screen.findViewById(R.id.search).performClick();
        ((EditText) screen.findViewById(R.id.search_box)).setText("tom");
        // row returns null until the results are laid out, and follow would throw an
        // AssertionError on null, so the wait polls for the row first.
        app.waitUntil("the search finds Tom", () -> row(screen, R.id.search_list, "Tom") != null);
        follow(screen, R.id.search_list, "Tom");
        app.waitUntil("zhou follows Tom", () -> app.store().followings("u2").contains("u4"));
    }

    @Test
    public void theScreenRecreatedWithTextInItsSearchBoxComesBackWithoutSearching() throws Exception {
        app.login("zhou@example.com");
        // The controller is kept rather than just the activity because only the controller can
        // recreate it.
        ActivityController<AddFriendsActivity> controller = Robolectric.buildActivity(AddFriendsActivity.class).setup();
        controller.get().findViewById(R.id.search).performClick();
        ((EditText) controller.get().findViewById(R.id.search_box)).setText("tom");

        // The suggestions showing after recreation means the screen restored its default list and
        // did not rerun the kept search.
        AddFriendsActivity screen = controller.recreate().get(); // as a rotation does
        app.waitUntil("the suggestions show", () -> app.shows(screen, "安小雨"));
    }

    /**
     * Taps the follow button in the row of the user with this screen name.
     */
    private static void follow(AddFriendsActivity screen, int listId, String screenName) {
        View row = row(screen, listId, screenName);
        if (row == null) {
            throw new AssertionError(screenName + " is not in the list");
        }
        row.findViewById(R.id.follow).performClick();
    }

    /**
     * Scans only the ListView's currently attached children, so a row scrolled out of view is not
     * found; returns null when no screen_name matches. contentEquals compares the CharSequence
     * directly, and a row without a screen_name view would throw a NullPointerException.
     */
    private static View row(AddFriendsActivity screen, int listId, String screenName) {
        ListView list = screen.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (screenName.contentEquals(((TextView) row.findViewById(R.id.screen_name)).getText())) {
                return row;
            }
        }
        return null;
    }
}
