/*
 * Exercises SettingsActivity as reached from the main screen. It covers choosing options, storing
 * them in PreferencesHelper and showing them again, the cache size and clearing it, the pages its
 * rows open, and night mode's effect on the main screen and on articles. Option rows are tapped by
 * their visible label and answered by picking an enum's ordinal in the option dialog, so the
 * dialog's order has to follow each enum's declaration order. Started activities are read from
 * Robolectric's record and, where their content matters, built by hand.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.model.domain.FontSize;
import com.qualeto.android.model.domain.ImageLoadMode;
import com.qualeto.android.model.domain.ShakeLoadMode;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.testing.AppHarness;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings, from the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void aNewUserChangesTheReadingSettingsClearsTheCacheAndOpensTheAppsPages() throws Exception {
        // A new user's main screen writes its lists to storage. Waiting until the directory passes
        // 1024 bytes makes sure there is a cache to clear later.
        MainActivity main = MainScreens.openAsNewUser(app);
        File storage = FileHelper.getStorageDirectory(app.app());
        app.waitUntil("the main screen keeps its lists", () -> FileUtils.sizeOfDirectory(storage) > 1024);
        main.findViewById(R.id.setting_img_view).performClick();
        SettingsActivity settings = app.next(main, SettingsActivity.class);

        app.tap(settings, "图片加载");
        app.pickOption(ImageLoadMode.WIFI_ONLY.ordinal());
        app.tap(settings, "摇一摇猜你喜欢");
        app.pickOption(ShakeLoadMode.OPEN_WITH_VOICE.ordinal());
        app.tap(settings, "正文字号");
        app.pickOption(FontSize.LARGE.ordinal());
        ((CheckBox) settings.findViewById(R.id.night_mode_check_box)).performClick();
        // Each choice is read back from preferences under its resource-id key with a null default,
        // so an unsaved choice fails the test.
        PreferencesHelper prefs = app.get(PreferencesHelper.class);
        assertEquals(ImageLoadMode.WIFI_ONLY, prefs.get(ImageLoadMode.class, R.id.image_load_mode, null));
        assertEquals(ShakeLoadMode.OPEN_WITH_VOICE, prefs.get(ShakeLoadMode.class, R.id.shake_setting_mode, null));
        assertEquals(FontSize.LARGE, prefs.get(FontSize.class, R.id.article_font_size, null));
        assertEquals(ThemeMode.NIGHT, prefs.get(ThemeMode.class, R.id.current_theme, null));

        // Shown again as kept.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("仅在Wi-Fi下加载图片", app.text(again, R.id.load_mode_desc));
        assertEquals("开启，摇动时有提示音", app.text(again, R.id.shake_mode_desc));
        assertEquals("大", app.text(again, R.id.article_font_size_desc));
        assertTrue(((CheckBox) again.findViewById(R.id.night_mode_check_box)).isChecked());

        // The cache: its size, then cleared.
        app.waitUntil("the cache size shows", () -> app.text(again, R.id.cache_size_desc).endsWith("KB")
                && !"0KB".equals(app.text(again, R.id.cache_size_desc)));
        // Clearing asks for confirmation first. The earlier wait for a KB size other than 0KB
        // makes the 0KB that follows the clear meaningful.
        app.tap(again, "清除缓存");
        app.tap(ShadowDialog.getLatestDialog(), "确定");
        app.waitUntil("the cache is cleared", () -> "0KB".equals(app.text(again, R.id.cache_size_desc)));

        // Each link row only starts an activity. started removes the next recorded intent, so each
        // check sees the intent from its own tap.
        app.tap(again, "关于我们");
        assertEquals(AboutActivity.class.getName(), started(again).getComponent().getClassName());
        app.tap(again, "官方微博");
        Intent weibo = started(again);
        // The weibo row opens WebViewActivity, which is built here to check the title it shows.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, weibo).setup().get();
        assertEquals("新浪微博", app.text(page, R.id.top_bar_title));
        app.tap(again, "精品应用推荐");
        assertEquals(RecommendedAppsActivity.class.getName(), started(again).getComponent().getClassName());
        app.tap(again, "通知设置");
        assertEquals(NotificationSettingActivity.class.getName(), started(again).getComponent().getClassName());
        // For a new user the weibo binding row stays hidden.
        assertFalse(again.findViewById(R.id.weibo_bindding).isShown());
    }

    /**
     * Night mode switched in the settings and back off: each time the main screen re-skins on
     * return, and the next article it opens is loaded in that mode.
     */
    @Test
    @Config(shadows = ArticleScreens.RecordingWebView.class)
    public void nightModeChosenInSettingsReachesTheMainScreenAndTheNextArticle() throws Exception {
        // The controller is kept so the main screen can be paused and resumed around each settings
        // visit, as a real return would do.
        ActivityController<MainActivity> controller = MainScreens.openPastTheCover(app);
        MainActivity main = controller.get();
        ListView list = (ListView) main.findViewById(R.id.reader_list);
        app.waitUntil("the articles show", () -> list.getCount() > 3);
        // The first round turns night mode on and the second turns it off again. Each round checks
        // the re-skinned main screen and the next article opened.
        for (boolean night : new boolean[] {true, false}) {
            main.findViewById(R.id.setting_img_view).performClick();
            SettingsActivity settings = app.next(main, SettingsActivity.class);
            // Pausing main before the toggle and resuming it after settings finishes is the path
            // by which main picks up the new theme.
            controller.pause();
            ((CheckBox) settings.findViewById(R.id.night_mode_check_box)).performClick();
            settings.finish();
            controller.resume();

            // In night mode a translucent_view exists in the decor view. The title and
            // manage-channels text colors must match the night or the day color resource.
            assertEquals(night, main.getWindow().getDecorView().findViewById(R.id.translucent_view) != null);
            assertEquals(main.getResources().getColor(night ? R.color.reader_fragment_top_bar_title_night
                    : R.color.reader_fragment_top_bar_title), ((TextView) main.findViewById(R.id.top_bar_title)).getCurrentTextColor());
            assertEquals(main.getResources().getColor(night ? R.color.dim_title_night : R.color.dim_title),
                    ((TextView) main.findViewById(R.id.manage_channels)).getCurrentTextColor());

            // Opens the second row's article. The recorded urls are cleared before the article is
            // built, so what is waited on comes from this page.
            list.getChildAt(1).findViewById(R.id.content_layout).performClick();
            Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
            ArticleScreens.RecordingWebView.urls.clear();
            ActivityController<ArticleActivity> article = Robolectric.buildActivity(ArticleActivity.class, opened).setup();
            WebView page = ArticleScreens.webView(article.get());
            // onPageFinished is fired by hand with the asset page. The setContent call that
            // follows must carry an isNightMode value that matches the round.
            shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/article.html");
            String content = new ArticleScreens(app).waitForCall("setContent");
            assertTrue(content, content.contains("\"isNightMode\":" + night));
            // The article is torn down and a cancelled result is delivered to main, so the next
            // round starts from main as it would after a back press.
            article.pause().stop().destroy();
            shadowOf(main).receiveResult(opened, Activity.RESULT_CANCELED, null);
        }
    }

    /**
     * Seeds both kinds of file. The subscriptions file and the read-ids file (written with the
     * extra true flag) must survive, while the articles/ and reader_modules/ entries count as
     * cache.
     */
    @Test
    public void clearingTheCacheKeepsTheChannelListAndThePrivateFiles() throws Exception {
        FileHelper fileHelper = app.get(FileHelper.class);
        fileHelper.write("[]", "my_subscriptions");
        fileHelper.write("<p>正文</p>", "articles/a1");
        fileHelper.write("[]", "reader_modules/科技前沿");
        fileHelper.write("{}", "article_read_ids", true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        app.tap(settings, "清除缓存");
        app.tap(ShadowDialog.getLatestDialog(), "确定");
        // Both cache entries must be gone: the article file has no modified time and the
        // reader_modules directory no longer exists.
        app.waitUntil("the cache is cleared", () -> fileHelper.getFileLastModifiedTime("articles/a1", false) == null
                && !new File(FileHelper.getStorageDirectory(app.app()), "reader_modules").exists());
        assertTrue(fileHelper.getFileLastModifiedTime("my_subscriptions", false) != null);
        assertTrue(fileHelper.getFileLastModifiedTime("article_read_ids", true) != null);
    }

    /**
     * Returns and removes the next recorded started intent, so a later call sees only later
     * starts.
     */
    private static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
