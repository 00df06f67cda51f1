package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertFalse;

import com.qualeto.android.testing.AppHarness;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Community hot lists the hot articles, comments and users of the day, week and month.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityHotTest {
    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void hotArticlesByDayAndMonthThenHotCommentsAndTheUserRanking() throws Exception {
        // An article of ten days ago that many liked: the month's hottest, in no list of the week.
        app.store().article("a22").displayTime = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10));
        for (int i = 0; i < 50; i++) {
            app.store().record("visitor" + i, "a22", "LIKED");
        }
        app.login("zhou@example.com");
        CommunityHotActivity screen = Robolectric.buildActivity(CommunityHotActivity.class).setup().get();
        app.waitUntil("the day's hot articles show", () -> app.shows(screen, "主队主场三比一逆转取胜"));
        assertFalse(app.shows(screen, "在地铁上读完一本诗集"));
        app.tap(screen, "月");
        app.waitUntil("the month's hottest article shows", () -> app.shows(screen, "在地铁上读完一本诗集"));

        app.tap(screen, "热门文章");
        app.tapInWindow("热门评论");
        app.waitUntil("the liked comments show", () -> app.shows(screen, "铰链终于做薄了，期待上手体验。"));

        app.tap(screen, "热门评论");
        app.tapInWindow("用户排行榜");
        app.waitUntil("the users whose comments were liked show", () -> app.shows(screen, "周一白")
                && app.shows(screen, "林小夕"));
    }
}
