package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 25: the settings, from the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void aNewUserChangesTheReadingSettingsClearsTheCacheAndOpensTheAppsPages() throws Exception {
        MainActivity main = MainScreens.openAsNewUser(app);
        File storage = FileHelper.getStorageDirectory(app.app());
        app.waitUntil("the main screen keeps its lists", () -> FileUtils.sizeOfDirectory(storage) > 1024);
        main.findViewById(R.id.setting_img_view).performClick();
        SettingsActivity settings = MainScreens.next(app, main, SettingsActivity.class);

        pick(settings, "图片加载", ImageLoadMode.WIFI_ONLY.ordinal());
        pick(settings, "摇一摇猜你喜欢", ShakeLoadMode.OPEN_WITH_VOICE.ordinal());
        pick(settings, "正文字号", FontSize.LARGE.ordinal());
        ((CheckBox) settings.findViewById(R.id.night_mode_check_box)).performClick();
        PreferencesHelper prefs = app.get(PreferencesHelper.class);
        assertEquals(ImageLoadMode.WIFI_ONLY, prefs.get(ImageLoadMode.class, R.id.image_load_mode, null));
        assertEquals(ShakeLoadMode.OPEN_WITH_VOICE, prefs.get(ShakeLoadMode.class, R.id.shake_setting_mode, null));
        assertEquals(FontSize.LARGE, prefs.get(FontSize.class, R.id.article_font_size, null));
        assertEquals(ThemeMode.NIGHT, prefs.get(ThemeMode.class, R.id.current_theme, null));

        // Shown again as kept.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("仅在Wi-Fi下加载图片", text(again, R.id.load_mode_desc));
        assertEquals("开启，摇动时有提示音", text(again, R.id.shake_mode_desc));
        assertEquals("大", text(again, R.id.article_font_size_desc));
        assertTrue(((CheckBox) again.findViewById(R.id.night_mode_check_box)).isChecked());

        // The cache: its size, then cleared.
        app.waitUntil("the cache size shows", () -> text(again, R.id.cache_size_desc).endsWith("KB")
                && !"0KB".equals(text(again, R.id.cache_size_desc)));
        app.tap(again, "清除缓存");
        app.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        app.waitUntil("the cache is cleared", () -> "0KB".equals(text(again, R.id.cache_size_desc)));

        app.tap(again, "关于我们");
        assertEquals(AboutActivity.class.getName(), started(again).getComponent().getClassName());
        app.tap(again, "官方微博");
        Intent weibo = started(again);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, weibo).setup().get();
        assertEquals("新浪微博", text(page, R.id.top_bar_title));
        app.tap(again, "精品应用推荐");
        assertEquals(RecommendedAppsActivity.class.getName(), started(again).getComponent().getClassName());
        app.tap(again, "通知设置");
        assertEquals(NotificationSettingActivity.class.getName(), started(again).getComponent().getClassName());
        assertFalse(again.findViewById(R.id.weibo_bindding).isShown());
    }

    @Test
    public void clearingTheCacheKeepsTheChannelListAndThePrivateFiles() throws Exception {
        FileHelper fileHelper = app.get(FileHelper.class);
        fileHelper.write("[]", "my_subscriptions");
        fileHelper.write("<p>正文</p>", "articles/a1");
        fileHelper.write("[]", "reader_modules/科技前沿");
        fileHelper.write("{}", "article_read_ids", true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        app.tap(settings, "清除缓存");
        app.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        app.waitUntil("the cache is cleared", () -> fileHelper.getFileLastModifiedTime("articles/a1", false) == null);
        assertFalse(new File(FileHelper.getStorageDirectory(app.app()), "reader_modules").exists());
        assertTrue(fileHelper.getFileLastModifiedTime("my_subscriptions", false) != null);
        assertTrue(fileHelper.getFileLastModifiedTime("article_read_ids", true) != null);
    }

    private void pick(Activity settings, String row, int position) {
        app.tap(settings, row);
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.selection_list);
        shadowOf(options).performItemClick(position);
    }

    private static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
