/*
 * Drives MainActivity through its views against the stub server that the AppHarness rule holds, at
 * a fixed screen size that one test swaps for a taller one. start() saves a preference, opens the
 * main screen past the cover through MainScreens, and waits for rows. Tests then act on views and
 * poll with waitUntil. They read the list two ways: entries() returns the adapter's item entries,
 * and rows() returns the row views laid out on screen. The controller field lets a test destroy
 * the screen and start it again to check what survives a restart. Several waits advance the main
 * looper 500 ms on each poll so that delayed UI steps run.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.qualeto.android.R;
import com.qualeto.android.controller.adapter.ItemInfoListBaseAdapter;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.testing.AppHarness;
import com.qualeto.android.util.Constants;
import com.qualeto.stub.server.Store;
import com.qualeto.model.domain.mobile.MobileReaderItemEntry;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main screen's jobs, driven through its views against the stub server: choosing a channel,
 * refreshing and paging it to its end, keeping read rows marked across a restart, the guess list,
 * the row menu (read later and back out, dislike), the views read offline sent at the next start,
 * the community center of a logged-in user, and the cover closing the app offline.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class MainActivityTest {
    @Rule
    public final AppHarness app = new AppHarness();

    /**
     * Lets a test pause, stop and destroy the screen; start() replaces this field and main with a
     * new screen.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Test
    public void aChannelOfTheLeftMenuLoadsRefreshesAndPagesToItsEnd() throws Exception {
        start();
        main.findViewById(R.id.channel_list_menu).performClick();
        // The channel button opens the left sliding menu, which the channel pick then closes.
        assertTrue(main.getSlidingMenu().isMenuShowing());
        ListView channels = (ListView) main.findViewById(R.id.channel_list);
        // Position 1 is the second channel; its first page is the first five of the store's s2
        // articles.
        channels.performItemClick(channels.getChildAt(1), 1, 1);
        List<Store.Article> articles = app.store().articles("s2");
        waitForTitles("the second channel's first page", articles.subList(0, 5));
        assertFalse(main.getSlidingMenu().isMenuShowing());
        assertEquals("财经观察", app.text(main, R.id.top_bar_title));

        View loadMore = main.findViewById(R.id.xlist_view_footer_content);
        // While more pages exist, the footer's load-more view is visible and a click on it loads
        // the next page.
        assertEquals(View.VISIBLE, loadMore.getVisibility());
        loadMore.performClick();
        waitForTitles("its second page, the last", articles);
        // The server says there is no next page: the list offers no more.
        assertEquals(View.GONE, loadMore.getVisibility());

        // Added to s2 on the server after both pages were loaded, so only a refresh can bring it.
        Store.Article news = app.store().addArticle("s2", "今日收盘：指数小幅上涨", "市场日报", "<p>收盘。</p>");
        // A tap on the title refreshes, once the list is not loading any more.
        app.waitUntil("the refresh brings the new article", () -> {
            // Clicked again on every poll, because a tap that lands while the list is loading has
            // no effect.
            main.findViewById(R.id.top_bar_title_layout).performClick();
            // Five entries means the refresh replaced both pages with one new first page, with the
            // new article at its head.
            return entries().size() == 5 && entries().get(0).getItem().getId().equals(news.id);
        });
        assertEquals(news.title, app.text(rows().get(0), R.id.title));
        // After the refresh there is a next page again, so load more is offered once more.
        assertEquals(View.VISIBLE, loadMore.getVisibility());
    }

    /**
     * On a screen tall enough for the list's footer to show, a channel's second page loads by
     * itself; a channel picked at once after a restart shows its own rows, each once.
     */
    @Test
    @Config(qualifiers = "w360dp-h1600dp")
    public void aChannelPickedRightAfterARestartShowsItsOwnRowsOnce() throws Exception {
        // The expected ids are all of s3's articles in store order, so both pages and nothing
        // else.
        List<String> sports = new ArrayList<String>();
        for (Store.Article article : app.store().articles("s3")) {
            sports.add(article.id);
        }
        start();
        // Position 2 is the third channel.
        pickChannel(2);
        app.waitUntil("体育快讯 with both its pages", () -> ids(entries()).equals(sports));

        // Destroys the screen so that the next start builds a new one.
        controller.pause().stop().destroy();
        start();
        pickChannel(2);
        app.waitUntil("体育快讯 again", () -> ids(entries()).equals(sports));
        // The sleep and the idle let any late response from the pick or from the self-loading page
        // arrive; the list must still hold each id once.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sports, ids(entries()));
        assertEquals("体育快讯", app.text(main, R.id.top_bar_title));
    }

    @Test
    public void aRowTheArticleScreenMarksAsReadStaysReadAfterARestart() throws Exception {
        start();
        // The second row is opened; the first row stays unread as a control.
        View row = rows().get(1);
        String itemId = entries().get(1).getItem().getId();
        row.findViewById(R.id.content_layout).performClick();
        // The article screen is started for a result, and that result is delivered by hand below.
        Intent article = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        // The article screen answers that the article was read.
        shadowOf(main).receiveResult(article, Activity.RESULT_OK,
                new Intent().putExtra("itemId", itemId).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        app.waitUntil("the row shows as read", () -> isRead(rows().get(1)));
        assertFalse(isRead(rows().get(0)));

        controller.pause().stop().destroy();
        // Destroying the screen writes the read ids to a private file named by that string
        // resource; waiting for the file makes sure the next start can load them.
        app.waitUntil("the read articles are saved", () -> app.app().getFileStreamPath(
                app.app().getString(R.string.path_article_read_ids_filename)).exists());
        start();
        assertTrue(isRead(rows().get(1)));
        assertFalse(isRead(rows().get(0)));
    }

    @Test
    public void theGuessButtonLoadsAFreshGuessList() throws Exception {
        start();
        main.findViewById(R.id.guess_you_like_layout).performClick();
        View guessButton = main.findViewById(R.id.guess_button);
        // The guess button becomes visible once the guess list has loaded.
        app.waitUntil("the guess list shows", () -> guessButton.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.guess_you_like), app.text(main, R.id.top_bar_title));
        // The first id of this list is kept to compare with the fresh list.
        List<String> shown = ids(entries());

        guessButton.performClick();
        app.waitUntil("a fresh guess list shows", () -> {
            // Each poll advances the main looper 500 ms; the wait ends when the list is non-empty,
            // starts with another article, and no dialog holding dialog_container shows.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return !ids(entries()).isEmpty() && !ids(entries()).get(0).equals(shown.get(0)) && !guessDialogShowing();
        });
        // The articles seen in the last list (the tracker got them) are not guessed again.
        assertFalse(ids(entries()).contains(shown.get(0)));
        // In the guess list, a row's title is the item's metadata.
        assertEquals(entries().get(0).getItem().getMetadata(), app.text(rows().get(0), R.id.title));
    }

    @Test
    public void anArticleGoesToReadLaterAndOutOfIt() throws Exception {
        start();
        // The session token is the owner key of the store's folders and records, for this visitor
        // too.
        String owner = app.sessionToken();
        MobileReaderItemEntry entry = entries().get(0);
        // The row's menu button opens a popup whose entries are named by string resources.
        rows().get(0).findViewById(R.id.menu).performClick();
        app.tapInPopup(main.getString(R.string.grid_popup_item_name_read_it_later));
        app.waitUntil("the article is in read later", () ->
                app.store().folder(owner, Store.READ_IT_LATER).itemIds.contains(entry.getItem().getId()));
        app.waitUntil("its row leaves the list", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return !ids(entries()).contains(entry.getItem().getId());
        });

        main.findViewById(R.id.read_it_later_layout).performClick();
        // The read-later channel must hold only this article, with exactly one row on screen.
        app.waitUntil("the read-later channel shows it", () -> ids(entries()).equals(List.of(entry.getItem().getId()))
                && rows().size() == 1);
        assertEquals(entry.getItem().getMetadata(), app.text(rows().get(0), R.id.title));
        rows().get(0).findViewById(R.id.menu).performClick();
        // Deleting from read later removes the item from the server folder and from the list.
        app.tapInPopup(main.getString(R.string.delete_article));
        app.waitUntil("it is out of read later", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return app.store().folder(owner, Store.READ_IT_LATER).itemIds.isEmpty() && entries().isEmpty();
        });
        // With the list empty, the tip icon shows.
        assertTrue(main.findViewById(R.id.tip_icon).isShown());
    }

    @Test
    public void aDislikedArticleLeavesTheGuessList() throws Exception {
        start();
        main.findViewById(R.id.guess_you_like_layout).performClick();
        app.waitUntil("the guess list shows", () -> main.findViewById(R.id.guess_button).getVisibility() == View.VISIBLE);
        String itemId = entries().get(1).getItem().getId();
        rows().get(1).findViewById(R.id.menu).performClick();
        app.tapInPopup(main.getString(R.string.grid_popup_item_name_dislike));
        // Recorded under the session token, like every record of a visitor.
        app.waitUntil("the dislike is recorded", () -> app.store().hasRecord(app.sessionToken(), itemId, "DISLIKED"));
        app.waitUntil("its row leaves the list", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return !ids(entries()).contains(itemId);
        });
    }

    @Test
    public void viewsOfArticlesReadOfflineAreSentAtTheNextStart() throws Exception {
        FileHelper fileHelper = app.get(FileHelper.class);
        String missed = app.app().getString(R.string.path_missed_record_items_filename);
        // Two ids are put in the missed-records file before start, as views that could not be
        // sent.
        fileHelper.write(List.of("a3", "a9"), missed);
        start();
        app.waitUntil("the views are recorded", () -> app.store().hasRecord(app.sessionToken(), "a3", "VIEWED")
                && app.store().hasRecord(app.sessionToken(), "a9", "VIEWED"));
        // The file has to be emptied once both views are recorded; an IOException fails the wait.
        app.waitUntil("none is left to send", () -> {
            try {
                return fileHelper.read(missed, Constants.TYPE_REF_LIST_STRING).isEmpty();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aLoggedInUserHasTheCommunityCenterOnTheRight() throws Exception {
        app.login("lin@example.com");
        start();
        main.findViewById(R.id.community_center_menu).performClick();
        // The community center is the sliding menu's secondary side.
        assertTrue(main.getSlidingMenu().isSecondaryMenuShowing());
        assertEquals("林小夕", app.text(main, R.id.screen_name));
        assertTrue(main.findViewById(R.id.notification_list).isShown());
    }

    @Test
    public void offlineTheCoverClosesTheApp() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the cover takes the offline path.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Built directly rather than through start(), so the launcher forwards to the cover.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        CoverActivity cover = app.next(launcher, CoverActivity.class);
        assertTrue(launcher.isFinishing());
        app.waitUntil("the cover closes", cover::isFinishing);
        // The cover starts nothing, and no cookie was set, so no session was ever made.
        assertNull(shadowOf(cover).getNextStartedActivity());
        assertNull(app.get(HttpHelper.class).getCookie());
    }

    /**
     * The main screen as the app opens it past the cover, with its first channel loaded, for a
     * visitor who has seen the sign-up guide that the right menu shows once.
     */
    private void start() throws Exception {
        // Saving FALSE under show_secondary_menu records that the right menu has already been
        // shown.
        app.get(PreferencesHelper.class).save(Boolean.FALSE, R.id.show_secondary_menu);
        controller = MainScreens.openPastTheCover(app);
        main = controller.get();
        // More than one row, because tests use rows 0 and 1.
        app.waitUntil("the articles show", () -> rows().size() > 1);
    }

    private void pickChannel(int position) {
        main.findViewById(R.id.channel_list_menu).performClick();
        ListView channels = (ListView) main.findViewById(R.id.channel_list);
        // The position is passed as both the position and the row id.
        channels.performItemClick(channels.getChildAt(position), position, position);
    }

    private List<MobileReaderItemEntry> entries() {
        ListView list = (ListView) main.findViewById(R.id.reader_list);
        // The list wraps its adapter in HeaderViewListAdapter because of the header and the
        // footer; entries come from the wrapped adapter's reader module, so they include rows that
        // are off screen.
        return ((ItemInfoListBaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter())
                .getReaderModule().getItemEntries();
    }

    /**
     * The article rows on the screen, without the list's header and footer.
     */
    private List<View> rows() {
        ListView list = (ListView) main.findViewById(R.id.reader_list);
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Only article rows contain content_layout; the child views are only those currently
            // laid out.
            if (child.findViewById(R.id.content_layout) != null) {
                rows.add(child);
            }
        }
        return rows;
    }

    private void waitForTitles(String what, List<Store.Article> articles) throws InterruptedException {
        List<String> expected = new ArrayList<String>();
        for (Store.Article article : articles) {
            expected.add(article.id);
        }
        // Both the ids and the first row's title have to match, so the wait ends only once the
        // views have caught up with the adapter.
        app.waitUntil(what, () -> ids(entries()).equals(expected)
                && app.text(rows().get(0), R.id.title).equals(articles.get(0).title));
    }

    private static List<String> ids(List<MobileReaderItemEntry> entries) {
        List<String> ids = new ArrayList<String>();
        for (MobileReaderItemEntry entry : entries) {
            ids.add(entry.getItem().getId());
        }
        return ids;
    }

    private static boolean isRead(View row) {
        // Read state is a view tag; Boolean.TRUE.equals counts a missing tag as unread.
        return Boolean.TRUE.equals(row.getTag(R.id.reader_item_read_tag));
    }

    private boolean guessDialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may be null, and the guess dialog is the one that contains
        // dialog_container.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.dialog_container) != null;
    }
}
