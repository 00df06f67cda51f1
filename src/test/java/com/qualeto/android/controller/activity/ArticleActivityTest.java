package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.controller.task.FlushViewRecordsTask;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.FontSize;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.ArticleBatchDownloadService;
import com.qualeto.android.testing.AppHarness;
import com.qualeto.android.util.Constants;
import com.qualeto.android.view.MessageDialog;
import com.qualeto.model.domain.mobile.MobilePrompt;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Reading an article, opened as the list opens it, and what the article screen hands back
 * to the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ArticleScreens.RecordingWebView.class)
public class ArticleActivityTest {
    @Rule
    public final AppHarness app = new AppHarness();

    /**
     * Made fresh for each test because its constructor marks the screen's prompts as already seen
     * in this test's preferences.
     */
    private ArticleScreens screens;

    @Before
    public void setUp() throws Exception {
        // Built before login so the tips and fling prompts are dismissed before any article screen
        // opens.
        screens = new ArticleScreens(app);
        app.login("lin@example.com");
    }

    @Test
    public void readsAnArticleAndTellsTheListItWasRead() throws Exception {
        // open, not read, so this test can check the setContent and setArticleInfo calls itself
        // before sending setContentFinish.
        ArticleActivity screen = screens.open("a1", false);
        assertTrue(screens.waitForCall("setContent").contains("新一代折叠屏手机发布"));
        String info = screens.waitForCall("setArticleInfo");
        // The payload is the failure message, so a mismatch shows the whole info JSON.
        assertTrue(info, info.contains("\"commentCount\":4") && info.contains("\"relatedItems\""));
        app.waitUntil("the view is recorded", () -> app.store().hasRecord("u1", "a1", "VIEWED"));
        ArticleScreens.answer(screen, "setContentFinish", new JSONObject());

        ArticleScreens.pressBack(screen);
        // Back finishes with RESULT_OK, the item id and FLAG_READ_ARTICLE, which the list uses to
        // mark the row read.
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("a1", result.getStringExtra("itemId"));
        assertEquals(BaseArticleActivity.FLAG_READ_ARTICLE, result.getFlags());
    }

    @Test
    public void likesAndUnlikesAfterTheFirstLikePrompt() throws Exception {
        // read waits for both page calls and sends setContentFinish, so the screen is fully shown
        // before the like.
        ArticleActivity screen = screens.read("a1", false);
        screen.findViewById(R.id.like).performClick();
        app.waitUntil("the first-like prompt shows", () -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
        Dialog prompt = ShadowDialog.getLatestDialog();
        app.tap(prompt, "知道了");
        // call returns the last matching URL, so the check passes once the page is told true. The
        // same check passes after the unlike below once it is told false.
        app.waitUntil("the like is recorded", () -> app.store().hasRecord("u1", "a1", "LIKED")
                && app.store().prompts("u1").contains(MobilePrompt.FIRST_ITEM_LIKE)
                && "javascript:updateLikeState(true)".equals(ArticleScreens.call("javascript:updateLikeState(")));
        // The server count rises by one with the like and falls back with the unlike: 27 then 26.
        assertEquals(27, likeCount("a1"));

        screen.findViewById(R.id.like).performClick();
        app.waitUntil("the like is taken back", () -> !app.store().hasRecord("u1", "a1", "LIKED")
                && "javascript:updateLikeState(false)".equals(ArticleScreens.call("javascript:updateLikeState(")));
        assertEquals(26, likeCount("a1"));

        // The prompt, once seen, does not come again.
        screen.findViewById(R.id.like).performClick();
        app.waitUntil("liked again", () -> app.store().hasRecord("u1", "a1", "LIKED"));
        // The same dialog instance means the third like opened no new prompt.
        assertEquals(prompt, ShadowDialog.getLatestDialog());
    }

    /**
     * The count of likes the server tells the page.
     */
    private int likeCount(String itemId) throws Exception {
        // Asks the stub server through the app's own HttpHelper and reads the likeCount field of
        // the item's info.
        return app.get(HttpHelper.class).get("item/info/" + itemId, Collections.<String, Object> emptyMap())
                .get("likeCount").getIntValue();
    }

    @Test
    public void changesTheFontSizeAndTheNightMode() throws Exception {
        ArticleActivity screen = screens.read("a2", false);
        PreferencesHelper prefs = app.get(PreferencesHelper.class);

        // tapMore opens the popup, taps the item by its text and idles the main looper so the
        // choice's effects have run.
        screens.tapMore(screen, "字体大小");
        app.tap(ShadowDialog.getLatestDialog(), "大");
        assertEquals(FontSize.LARGE, prefs.get(FontSize.class, R.id.article_font_size, null));
        // The large size is saved under article_font_size and sent to the page as 22.0.
        assertEquals("javascript:setFontSize(22.0)", ArticleScreens.call("javascript:setFontSize("));

        screens.tapMore(screen, "夜间模式");
        // Night mode is a toggle, so this expects the day theme beforehand.
        assertEquals(ThemeMode.NIGHT, prefs.get(ThemeMode.class, R.id.current_theme, null));
        assertEquals("javascript:updateTheme(true)", ArticleScreens.call("javascript:updateTheme("));
    }

    @Test
    public void putsIntoReadLaterAndTakesOutWhenOpenedFromThere() throws Exception {
        ArticleActivity screen = screens.read("a2", false);
        screens.tapMore(screen, "加入待读");
        app.waitUntil("the article is in read later",
                () -> app.store().folder("u1", "待读").itemIds.contains("a2"));

        // Opened from the read-later channel, the screen offers to take it out, which the list does.
        screen = screens.read("a12", true);
        // Index 3 was put in the intent by ArticleScreens.open; the result echoes it so the list
        // can drop the row at that position.
        screen.findViewById(R.id.remove_read_it_later).performClick();
        Intent result = shadowOf(screen).getResultIntent();
        assertTrue(screen.isFinishing());
        assertEquals(ArticleActivity.FLAG_REMOVE_COLLECTION, result.getFlags());
        assertEquals("a12", result.getStringExtra("itemId"));
        assertEquals(3, result.getIntExtra("index", -1));
    }

    @Test
    public void collectsIntoAFolderOrMovesOutOfReadLater() throws Exception {
        app.store().addFolder("u1", "旅行");
        ArticleActivity screen = screens.read("a3", false);
        // The server counts the comments it holds, and a3 has none.
        assertFalse(screen.findViewById(R.id.comment_count).isShown());
        screens.tapMore(screen, "收藏到");
        pickFolder(screen, "旅行");
        app.waitUntil("the article is in the folder", () -> app.store().folder("u1", "旅行").itemIds.contains("a3"));

        // Opened with fn set to the read-later folder, collecting moves the article instead of
        // copying it.
        ArticleActivity fromReadLater = screens.read("a12", true);
        screens.tapMore(fromReadLater, "收藏到");
        pickFolder(fromReadLater, "旅行");
        app.waitUntil("the article moved", () -> app.store().folder("u1", "旅行").itemIds.contains("a12")
                && !app.store().folder("u1", "待读").itemIds.contains("a12")
                && shadowOf(fromReadLater).getResultIntent() != null);
        // The list drops the row that moved.
        assertTrue((shadowOf(fromReadLater).getResultIntent().getFlags() & ArticleActivity.FLAG_MOVE_COLLECTION) != 0);
    }

    private void pickFolder(ArticleActivity screen, String folder) {
        // The picker is only captured; its answer is faked with a folderId extra instead of
        // running the selection screen.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(CollectionFolderSelectionActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("folderId", folder));
    }

    @Test
    public void opensTheLinksOfThePage() throws Exception {
        ArticleActivity screen = screens.read("a1", false);
        String server = app.server().address();
        // Each simulated link tap starts one activity, and started() consumes it from the queue,
        // so every check must follow its own tap.
        ArticleScreens.answer(screen, "clickOnUser", new JSONObject().put("screenName", "周一白"));
        assertEquals("周一白", started(screen, UserActivity.class).getStringExtra("screenName"));
        ArticleScreens.answer(screen, "clickOnSubscriptionPreview", new JSONObject().put("id", "s1").put("name", "科技前沿"));
        started(screen, SubscriptionPreviewActvity.class);
        ArticleScreens.answer(screen, "clickOnCollectionFolder",
                new JSONObject().put("folderName", "旅行").put("screenName", "周一白"));
        assertEquals("旅行", started(screen, CollectionActivity.class).getStringExtra("folderId"));
        ArticleScreens.answer(screen, "clickOnRelatedItem", new JSONObject().put("id", "a2"));
        assertEquals("a2", ((ArticleInfo) started(screen, ArticleActivity.class).getParcelableExtra("articleInfo")).getItemId());
        ArticleScreens.answer(screen, "clickOnInternalLink", new JSONObject().put("url", server + "item/a3"));
        // The internal link is converted asynchronously into article a3, so the wait peeks without
        // consuming the intent.
        app.waitUntil("the link is converted", () -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals("a3", ((ArticleInfo) started(screen, ArticleActivity.class).getParcelableExtra("articleInfo")).getItemId());

        // A web page opens in the app's browser.
        ArticleScreens.answer(screen, "clickOnSourceLink", new JSONObject().put("url", server + "item/a1"));
        Intent page = started(screen, WebViewActivity.class);
        // The browser is built from the captured intent to check its title and the URL its WebView
        // loaded.
        WebViewActivity browser = org.robolectric.Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        assertEquals("原文链接", ((TextView) browser.findViewById(R.id.top_bar_title)).getText().toString());
        assertEquals(server + "item/a1", shadowOf((android.webkit.WebView) browser.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    private static Intent started(Activity screen, Class<?> component) {
        // getNextStartedActivity removes the intent from the queue and returns null if nothing was
        // started, which fails here with a NullPointerException.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(component.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void readsOfflineWhatTheListPreloadedAndQueuesTheViewsUntilTheNextStart() throws Exception {
        // The list preloads the contents of the articles it shows.
        app.get(ArticleBatchDownloadService.class).preload(Arrays.asList("a1", "a2"));
        // Waits on the a2 file, which exists only once its content has been fetched and written.
        FileHelper fileHelper = app.get(FileHelper.class);
        app.waitUntil("the contents are kept", () -> fileHelper.getFileLastModifiedTime(FileHelper.filePath(
                app.app().getString(R.string.path_article_filename), "a2"), false) != null);

        ConnectivityManager connectivity = app.app().getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The original network info is kept so it can be restored; null makes the app see no
        // connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ArticleActivity screen = screens.open("a1", false);
        assertTrue(screens.waitForCall("setContent").contains("新一代折叠屏手机发布"));
        ArticleScreens.pressBack(screen);
        ArticleScreens.pressBack(screens.open("a2", false));
        // Opening a1 and a2 offline queued both views in the file instead of sending them, so the
        // store has no record yet.
        assertEquals(Arrays.asList("a1", "a2"), queuedViews());
        assertFalse(app.store().hasRecord("u1", "a1", "VIEWED"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network back, the flush task sends the queued views and empties the file.
        new FlushViewRecordsTask(app.app()).execute();
        app.waitUntil("the views are sent and leave the queue", () -> app.store().hasRecord("u1", "a1", "VIEWED")
                && app.store().hasRecord("u1", "a2", "VIEWED") && Collections.emptyList().equals(queuedViews()));
    }

    /**
     * The queued views, or null while the file is being written.
     */
    private List<String> queuedViews() {
        try {
            // Sorted so the order of queuing does not matter; an IOException yields null, which
            // never equals the expected list, so waits keep polling.
            List<String> queue = app.get(FileHelper.class).read(
                    app.app().getString(R.string.path_missed_record_items_filename), Constants.TYPE_REF_LIST_STRING);
            Collections.sort(queue);
            return queue;
        } catch (IOException e) {
            return null;
        }
    }
}
