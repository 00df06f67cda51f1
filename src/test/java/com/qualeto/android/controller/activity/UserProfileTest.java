/*
 * Drives the user profile screens under Robolectric against the stub server through the AppHarness
 * rule. Each test logs a seeded user in and opens a UserActivity, either by its bundle from
 * BaseUserActivity.createBundle or by tapping a commenter's name. It then clicks views and waits,
 * through app.waitUntil, until the screen text or the harness store shows the effect. The store
 * check proves a request reached the server, and the screen check proves the view refreshed. Both
 * update asynchronously, so neither is asserted at once.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;

import com.qualeto.android.R;
import com.qualeto.android.testing.AppHarness;
import com.qualeto.android.view.XListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A user's profile, opened from his comment; following him, and the fans and followings
 * lists that follow; his groups; his liked articles; the search of one's own articles.
 */
@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {
    /**
     * An instance field, so JUnit gives each test a fresh harness with its own login, server and
     * store.
     */
    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void zhouOpensLinsProfileFromHisCommentFollowsAndUnfollowsHimAndTheListsFollow() throws Exception {
        app.login("zhou@example.com");
        // Opens the comments of article a1 directly by intent, with both comment counts passed as
        // long extras.
        Intent comments = new Intent(app.app(), CommentFragmentActivity.class).putExtra("itemId", "a1")
                .putExtra("numUsersCommentIt", 4L).putExtra("numWeiboCommentIt", 0L);
        CommentFragmentActivity commentScreen = Robolectric.buildActivity(CommentFragmentActivity.class, comments)
                .setup().get();
        app.waitUntil("the comments show", () -> app.shows(commentScreen, "林小夕"));
        app.tap(commentScreen, "林小夕");
        // The profile is the UserActivity that the tap on the commenter's name started, not one
        // built by the test.
        UserActivity profile = app.next(commentScreen, UserActivity.class);
        app.waitUntil("lin's details show", () -> app.shows(profile, "爱读书的人"));
        // Lin starts with no fans; the count is checked again after following (1) and after
        // unfollowing (0).
        assertEquals("0", app.text(profile, R.id.num_fans));
        for (String counter : new String[] {"喜欢", "关注", "粉丝", "被赞", "收藏"}) {
            assertTrue(counter, app.shows(profile, counter));
        }

        // The same button toggles: this click follows and the later one unfollows. Each is checked
        // in the store first, then in the fans count on screen.
        profile.findViewById(R.id.button).performClick();
        app.waitUntil("zhou follows lin", () -> app.store().followings("u2").contains("u1"));
        app.waitUntil("lin has a fan", () -> "1".equals(app.text(profile, R.id.num_fans)));
        profile.findViewById(R.id.num_fans).performClick();
        // Each click on the fans count opens a new list screen, so the list before and after
        // unfollowing are separate activities.
        UserRelationActivity fans = app.next(profile, UserRelationActivity.class);
        app.waitUntil("zhou is among lin's fans", () -> app.shows(fans, "周一白"));
        assertTrue(app.shows(fans, "粉丝"));

        profile.findViewById(R.id.button).performClick();
        app.waitUntil("zhou no longer follows lin", () -> !app.store().followings("u2").contains("u1"));
        app.waitUntil("lin has no fan", () -> "0".equals(app.text(profile, R.id.num_fans)));
        profile.findViewById(R.id.num_fans).performClick();
        UserRelationActivity noFans = app.next(profile, UserRelationActivity.class);
        // The absence of Zhou only means something once loading has finished, which the empty view
        // marks.
        app.waitUntil("the list has loaded", () -> noFans.findViewById(R.id.empty_content).isShown());
        assertFalse(app.shows(noFans, "周一白"));

        // Lin's followings are the seed's, newest first.
        profile.findViewById(R.id.num_followings).performClick();
        UserRelationActivity followings = app.next(profile, UserRelationActivity.class);
        app.waitUntil("lin's followings show", () -> app.shows(followings, "周一白") && app.shows(followings, "Tom"));
    }

    @Test
    public void linPutsZhouIntoAGroupOfHisAndTakesHimOut() throws Exception {
        app.login("lin@example.com");
        UserActivity profile = profile("周一白");
        // On another user's profile the right button opens a menu whose "分组" entry lists Lin's
        // groups in a dialog.
        profile.findViewById(R.id.right_button).performClick();
        app.tapInWindow("分组");
        app.waitUntil("lin's groups show", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        // Tapping a group entry toggles membership: the first tap adds Zhou to "同事" and the second
        // tap on it removes him, leaving no groups at all.
        app.tapInWindow("同事");
        app.waitUntil("zhou is in lin's group", () -> app.store().groupsOf("u1", "u2").contains("同事"));
        app.tapInWindow("同事");
        app.waitUntil("zhou has left the group", () -> app.store().groupsOf("u1", "u2").isEmpty());
    }

    @Test
    public void linListsZhousLikedArticlesAndSearchesHisOwnCollectedOnes() throws Exception {
        app.login("lin@example.com");
        UserActivity zhouProfile = profile("周一白");
        // Waits for the likes count (2) to load before clicking it, so the click opens a filled
        // list.
        app.waitUntil("zhou's likes are counted", () -> "2".equals(app.text(zhouProfile, R.id.num_likes)));
        zhouProfile.findViewById(R.id.num_likes).performClick();
        UserLikeItemsActivity liked = app.next(zhouProfile, UserLikeItemsActivity.class);
        app.waitUntil("zhou's liked articles show", () -> app.shows(liked, "开源数据库项目发布 3.0 版本")
                && app.shows(liked, "马拉松报名人数再创纪录"));

        UserActivity ownProfile = profile("林小夕");
        // On one's own profile the same right button opens the article search instead of the menu.
        ownProfile.findViewById(R.id.right_button).performClick();
        ((EditText) ownProfile.findViewById(R.id.search_box)).setText("记账");
        app.waitUntil("the collected article is found", () -> app.shows(ownProfile, "年轻人开始重新学习记账"));
        ((EditText) ownProfile.findViewById(R.id.search_box)).setText("火星");
        // A term that matches nothing shows the search_empty view.
        app.waitUntil("nothing is found", () -> ownProfile.findViewById(R.id.search_empty).isShown());
    }

    @Test
    public void aProfileRecreatedWithTextInItsSearchBoxComesBackWithoutSearching() throws Exception {
        app.login("lin@example.com");
        Intent intent = new Intent(app.app(), UserActivity.class).putExtras(BaseUserActivity.createBundle("林小夕"));
        // The controller is kept so the same activity can be recreated below.
        ActivityController<UserActivity> controller = Robolectric.buildActivity(UserActivity.class, intent).setup();
        controller.get().findViewById(R.id.right_button).performClick();
        ((EditText) controller.get().findViewById(R.id.search_box)).setText("记账");

        UserActivity profile = controller.recreate().get(); // as a rotation does
        app.waitUntil("lin's details show", () -> "林小夕".equals(app.text(profile, R.id.screen_name)));
        // The box still held "记账" before recreation, but the recreated profile shows its details
        // with the search layout hidden.
        assertFalse(profile.findViewById(R.id.search_layout).isShown());
    }

    @Test
    public void theFansListComesTwentyAPageAndLoadsTheRestAtItsEnd() throws Exception {
        for (int i = 1; i <= 25; i++) {
            // Adds 25 new users who each follow u1, so the list needs two pages: 20 rows, then 5
            // on load-more.
            app.store().setFollowing(app.store().addUser(null, null, "读者" + i).user.getId(), "u1", true);
        }
        app.login("zhou@example.com");
        Intent intent = new Intent(app.app(), UserRelationActivity.class).putExtra("userName", "linxiaoxi")
                .putExtra("type", BaseUserRelationActicity.UserPageRelationType.FANS);
        UserRelationActivity fans = Robolectric.buildActivity(UserRelationActivity.class, intent).setup().get();
        XListView list = fans.findViewById(R.id.list_view);
        // users() counts only fan rows, so 20 means the first page is complete.
        app.waitUntil("the first page shows", () -> users(list) == 20 && app.shows(fans, "读者1"));

        // A load-more that fails tells so and adds nothing; the page is asked for again later.
        app.stopServer();
        app.waitUntil("the failed load-more is told", () -> {
            // Selecting the second-last item scrolls the footer into view, which asks for more; it
            // is retried inside the wait because early scrolls may come before the list can load
            // more.
            list.setSelection(list.getCount() - 2);
            return app.app().getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast());
        });
        app.waitUntil("the footer offers more again", () -> app.shows(fans, "查看更多"));
        // Still 20 rows, so the failed page added nothing.
        assertEquals(20, users(list));
        app.startServer();
        // With the server back, tapping the footer asks for the same page again.
        app.tap(fans, "查看更多");

        // Scrolled to the end (again, till the first page has settled), the list loads the rest.
        app.waitUntil("the rest shows at the end", () -> {
            list.setSelection(list.getCount() - 2);
            return users(list) == 25;
        });
        // The footer's loading text must be gone before checking that it no longer offers more,
        // since all 25 rows are in.
        app.waitUntil("the load has ended", () -> !app.shows(fans, "正在加载…"));
        assertFalse(app.shows(fans, "查看更多"));
    }

    /**
     * The XListView wraps its adapter with header and footer views, so the wrapped adapter's count
     * excludes them.
     */
    private static int users(XListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /**
     * Returns only once the screen_name view shows the name, so callers act on a profile whose
     * details have loaded.
     */
    private UserActivity profile(String screenName) throws InterruptedException {
        Intent intent = new Intent(app.app(), UserActivity.class).putExtras(BaseUserActivity.createBundle(screenName));
        UserActivity profile = Robolectric.buildActivity(UserActivity.class, intent).setup().get();
        app.waitUntil(screenName + "'s details show", () -> screenName.equals(app.text(profile, R.id.screen_name)));
        return profile;
    }
}
