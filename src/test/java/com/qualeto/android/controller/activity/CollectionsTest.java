/*
 * Robolectric tests of the collection folder screens against the stub store. Results are passed
 * between activities by hand. Each screen started for result is built from its captured intent,
 * and finish() waits until it ends, then delivers its code and intent to the caller through
 * receiveResult. The tests cover a folder created, renamed, made private and deleted, and an
 * article collected from the article screen, moved and removed. A third test clears the read-later
 * folder, whose name cannot be edited. Rows are found by their text through the harness's
 * waitForRow.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.qualeto.android.R;
import com.qualeto.android.testing.AppHarness;
import com.qualeto.model.domain.mobile.MobilePrivacy;
import com.qualeto.stub.server.Store;

import java.net.URLEncoder;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Collections: the folders of one's profile, a folder's settings, its articles, and the
 * folder picked from the article screen's collect action.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {
    @Rule
    public final AppHarness app = new AppHarness();

    /**
     * The store id of the logged-in user in the store queries below.
     */
    private static final String LIN = "u1";

    @Test
    public void aFolderIsCreatedRenamedMadePrivateAndDeleted() throws Exception {
        app.login("lin@example.com");
        CollectionFoldersActivity folders = openFolders();

        app.tap(folders, "新建");
        ShadowActivity.IntentForResult create = shadowOf(folders).getNextStartedActivityForResult();
        CollectionFolderEditActivity edit = Robolectric.buildActivity(CollectionFolderEditActivity.class,
                create.intent).setup().get();
        // Saving an empty name shows a toast and keeps the screen open; the valid name is then
        // saved.
        app.tap(edit, "保存");
        assertEquals("收藏夹名称不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) edit.findViewById(R.id.folder_name)).setText("旅行");
        app.tap(edit, "保存");
        // Only after finish delivers the result does the list reload, which is why the row is
        // waited for afterwards.
        finish(folders, create, edit);
        // A new folder is public unless the check box is ticked.
        assertEquals(MobilePrivacy.PUBLIC, app.store().folder(LIN, "旅行").privacy);
        app.waitForRow(list(folders), "旅行");

        ShadowActivity.IntentForResult settings = openSettings(folders, "旅行");
        edit = edit(settings);
        ((EditText) edit.findViewById(R.id.folder_name)).setText("远方");
        edit.findViewById(R.id.setting_check_box).performClick();
        app.tap(edit, "保存");
        finish(folders, settings, edit);
        // A rename replaces the folder, so the old name no longer exists in the store.
        assertNull(app.store().folder(LIN, "旅行"));
        assertEquals(MobilePrivacy.PRIVATE, app.store().folder(LIN, "远方").privacy);
        app.waitForRow(list(folders), "远方");

        settings = openSettings(folders, "远方");
        edit = edit(settings);
        app.tap(edit, "删除收藏夹");
        // Deleting asks for confirmation; the dialog's ok button confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        finish(folders, settings, edit);
        assertNull(app.store().folder(LIN, "远方"));
        app.waitUntil("the folder's row goes", () -> app.row(list(folders), "远方") == null);
    }

    @Test
    public void anArticleCollectedFromTheArticleScreenIsMovedAndRemovedInItsFolder() throws Exception {
        app.login("lin@example.com");
        app.store().addFolder(LIN, "旅行");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView articles = main.findViewById(R.id.reader_list);
        tapRow(articles, "新一代折叠屏手机发布，铰链更轻更薄");
        ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        // No script runs under Robolectric, so the page's setContentFinish message has to be faked
        // before the more menu is used.
        contentShown(article);
        article.findViewById(R.id.more).performClick();
        shadowOf(app.app()).getLatestPopupWindow().getContentView().findViewById(R.id.collect).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(article).getNextStartedActivityForResult();
        CollectionFolderSelectionActivity selection = Robolectric.buildActivity(
                CollectionFolderSelectionActivity.class, pick.intent).setup().get();
        pickFolder(article, pick, selection, "旅行");
        app.waitUntil("the article is in the folder",
                () -> app.store().folder(LIN, "旅行").itemIds.contains("a1"));

        CollectionFoldersActivity folders = openFolders();
        // The icon starts from a resource placeholder; a created-from-res id of -1 means a loaded
        // image replaced it.
        ImageView cover = app.waitForRow(list(folders), "旅行").findViewById(R.id.icon);
        app.waitUntil("the folder's cover, its article's image, loads",
                () -> shadowOf(cover.getDrawable()).getCreatedFromResId() == -1);
        tapRow(list(folders), "旅行");
        CollectionActivity travel = Robolectric.buildActivity(CollectionActivity.class,
                shadowOf(folders).getNextStartedActivityForResult().intent).setup().get();
        // Manage mode lets a row be selected before move or remove is tapped.
        app.tap(travel, "管理");
        tapRow(list(travel), "新一代折叠屏手机发布，铰链更轻更薄");
        app.tap(travel, "移动");
        pick = shadowOf(travel).getNextStartedActivityForResult();
        selection = Robolectric.buildActivity(CollectionFolderSelectionActivity.class, pick.intent).setup().get();
        pickFolder(travel, pick, selection, "待读");
        app.waitUntil("the article moved", () -> app.store().folder(LIN, Store.READ_IT_LATER).itemIds.contains("a1"));
        assertTrue(app.store().folder(LIN, "旅行").itemIds.isEmpty());
        // The folder screen learns of the move and drops the row, leaving its empty view shown.
        app.waitUntil("the folder's list drops it", () -> travel.findViewById(R.id.empty_content).isShown());

        // The folders screen from earlier is still alive, so its read-later row is tapped again.
        tapRow(list(folders), "待读");
        CollectionActivity readLater = Robolectric.buildActivity(CollectionActivity.class,
                shadowOf(folders).getNextStartedActivityForResult().intent).setup().get();
        app.tap(readLater, "管理");
        tapRow(list(readLater), "新一代折叠屏手机发布，铰链更轻更薄");
        app.tap(readLater, "移除");
        app.waitUntil("the article is removed",
                () -> !app.store().folder(LIN, Store.READ_IT_LATER).itemIds.contains("a1"));
        // Read later already held a12 from the store's seed data, so only a1 leaves it.
        assertEquals(Arrays.asList("a12"), app.store().folder(LIN, Store.READ_IT_LATER).itemIds);
    }

    @Test
    public void theReadLaterFolderIsClearedButNotRenamed() throws Exception {
        app.login("lin@example.com");
        CollectionFoldersActivity folders = openFolders();
        // The row shows the folder's article count; read later starts with its one seeded article.
        app.waitForRow(list(folders), "1篇文章");

        ShadowActivity.IntentForResult settings = openSettings(folders, "待读");
        CollectionFolderEditActivity edit = edit(settings);
        // The name field is disabled for the read-later folder, so it cannot be renamed.
        assertFalse(edit.findViewById(R.id.folder_name).isEnabled());
        app.tap(edit, "清空待读");
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        finish(folders, settings, edit);
        assertTrue(app.store().folder(LIN, Store.READ_IT_LATER).itemIds.isEmpty());
        app.waitForRow(list(folders), "0篇文章");
    }

    /**
     * What the article page's script tells once it shows the content (no script runs here).
     */
    private void contentShown(ArticleActivity article) throws Exception {
        // The WebView is created and loaded asynchronously, so the test waits for both before
        // faking the page's message.
        app.waitUntil("the article page is loading", () -> webView(article.getWindow().getDecorView()) != null
                && shadowOf(webView(article.getWindow().getDecorView())).getLastLoadedUrl() != null);
        WebView page = webView(article.getWindow().getDecorView());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "qualeto://hybrid?info=" + URLEncoder.encode("{\"action\":\"setContentFinish\",\"args\":{}}", "UTF-8"));
    }

    /**
     * Depth-first search of the view tree; returns the first WebView found, or null when there is
     * none.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The profile's folders, as UserActivity opens them.
     */
    private CollectionFoldersActivity openFolders() throws Exception {
        // Opened with the screenName extra the profile passes; the read-later row appearing shows
        // the list has loaded.
        CollectionFoldersActivity folders = Robolectric.buildActivity(CollectionFoldersActivity.class,
                new Intent(app.app(), CollectionFoldersActivity.class).putExtra("screenName", "林小夕")).setup().get();
        app.waitForRow(list(folders), "待读");
        return folders;
    }

    private ShadowActivity.IntentForResult openSettings(CollectionFoldersActivity folders, String name)
            throws Exception {
        // Each folder row has its own settings button, which starts the edit screen for result.
        app.waitForRow(list(folders), name).findViewById(R.id.setting).performClick();
        return shadowOf(folders).getNextStartedActivityForResult();
    }

    private static CollectionFolderEditActivity edit(ShadowActivity.IntentForResult started) {
        return Robolectric.buildActivity(CollectionFolderEditActivity.class, started.intent).setup().get();
    }

    /**
     * Waits until the edit screen finishes and hands its result to the folders.
     */
    private void finish(Activity caller, ShadowActivity.IntentForResult started, Activity screen) throws Exception {
        // Waits for isFinishing, then passes the screen's result code and intent to the caller as
        // Android would.
        app.waitUntil("the screen finishes", () -> screen.isFinishing());
        shadowOf(caller).receiveResult(started.intent, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    private void pickFolder(Activity caller, ShadowActivity.IntentForResult pick,
            CollectionFolderSelectionActivity selection, String name) throws Exception {
        tapRow(list(selection), name);
        finish(caller, pick, selection);
    }

    private static ListView list(Activity folders) {
        // The folders, folder, and selection screens all use list_view for their list, so one
        // helper serves them.
        return folders.findViewById(R.id.list_view);
    }

    /**
     * Taps the part of a row that shows this text, as a finger on it does (once the row shows).
     */
    private void tapRow(ListView list, String text) throws Exception {
        // Waits for the row, then taps the view inside it that shows the text.
        app.tap(app.waitForRow(list, text), text);
    }
}
