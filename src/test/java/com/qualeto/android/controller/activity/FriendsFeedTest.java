package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualeto.android.R;
import com.qualeto.android.testing.AppHarness;
import com.qualeto.android.view.XListView;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The friends' feed shows what a following did, and its type menu shows one group.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsFeedTest {
    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void zhouSeesLinsLikeAndCommentAndTheTypeMenuFiltersByGroup() throws Exception {
        app.store().setFollowing("u2", "u1", true);
        app.store().record("u1", "a3", "LIKED");
        app.store().addComment("a1", "u1", "折叠屏的价格会降下来吗？", null, Collections.emptyList());
        app.store().setGroupMember("u2", "朋友", "u1", true);
        app.login("zhou@example.com");

        UpdateActivity feed = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        app.waitUntil("lin's like and comment show", () -> app.shows(feed, "城市自动驾驶公交开始试运营")
                && app.shows(feed, "折叠屏的价格会降下来吗？"));

        // A pull brings lin's newer like in front of what was shown.
        app.store().record("u1", "a9", "LIKED");
        ((XListView) feed.findViewById(R.id.update_list)).fakePullRefresh();
        app.waitUntil("lin's new like shows", () -> app.shows(feed, "新能源车企一季度交付量创新高"));
        assertTrue(app.shows(feed, "城市自动驾驶公交开始试运营"));

        openTypeMenu(feed);
        app.tapInWindow("同事");
        app.waitUntil("nobody of that group did anything", () -> feed.findViewById(R.id.no_update_hint).isShown());
        assertFalse(app.shows(feed, "折叠屏的价格会降下来吗？"));

        openTypeMenu(feed);
        app.tapInWindow("朋友");
        app.waitUntil("lin's updates show in his group", () -> app.shows(feed, "折叠屏的价格会降下来吗？"));
        assertTrue(app.shows(feed, "朋友"));
    }

    /**
     * Taps the title until the menu shows with the groups in it (a tap before they have loaded
     * only says so).
     */
    private void openTypeMenu(UpdateActivity feed) throws InterruptedException {
        app.waitUntil("the type menu shows", () -> {
            if (!app.showsInWindow("未分组")) {
                feed.findViewById(R.id.top_bar_title).performClick();
            }
            return app.showsInWindow("未分组");
        });
    }
}
