/*
 * Tests of the update flow, run against a stub server. A check from the settings screen first
 * finds nothing. After publishVersion it offers a MessageDialog with the release notes, and
 * accepting it starts AppDownloadService. The test runs that service by hand and follows its
 * notification, the downloaded file and the install intent. The second test has the cover screen,
 * reached from MainActivity, offer the same update, pass the url and version to the service, and
 * finish into the main screen.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.service.AppDownloadService;
import com.qualeto.android.testing.AppHarness;
import com.qualeto.android.view.MessageDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The update check of the settings and of the cover, and the download of the new
 * package with its notification.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void theCheckFindsNoUpdateThenANewerVersionWhosePackageIsDownloaded() throws Exception {
        MainActivity main = MainScreens.openAsNewUser(app);
        main.findViewById(R.id.setting_img_view).performClick();
        SettingsActivity settings = app.next(main, SettingsActivity.class);

        // No version has been published yet, so the check must report the app as current through a
        // toast.
        app.tap(settings, "检查更新");
        app.waitUntil("the app is the newest", () -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));

        // Publishing 1.1 in the stub store makes the next check see a newer version than the
        // installed one.
        app.store().publishVersion("1.1", "新增了离线下载。");
        app.tap(settings, "检查更新");
        app.waitUntil("the update is offered", () -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("新增了离线下载。", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        app.tap(dialog, "立即更新");
        // The dialog's button only requests the service; the test then builds and runs it itself
        // with this same intent.
        Intent download = MainScreens.startedService(app, AppDownloadService.class);

        // Started as Android does, without the main looper running before the first notification
        // is read, which a download finished at once would replace.
        Robolectric.buildService(AppDownloadService.class, download).create().get().onStartCommand(download, 0, 1);
        NotificationManager notifications = app.app().getSystemService(NotificationManager.class);
        // Read right after onStartCommand, before any looper idling, so the in-progress text is
        // still the notification's text.
        assertEquals("正在下载新版本…", text(shadowOf(notifications).getNotification(R.id.notify_app_download)));
        app.waitUntil("the package is downloaded", () -> "新版本下载完成，点击安装".equals(
                text(shadowOf(notifications).getNotification(R.id.notify_app_download))));
        // The package lands under the storage directory's temp folder, named with the version, and
        // holds the stub server's body.
        File apk = new File(FileHelper.getStorageDirectory(app.app()), "temp/Qualeto-1.1.apk");
        assertEquals("Qualeto 1.1 package", FileUtils.readFileToString(apk, StandardCharsets.UTF_8));
        // A finished download starts an install activity with the APK MIME type, pointing at the
        // same file.
        Intent install = shadowOf(app.app()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getDataString().endsWith("temp/Qualeto-1.1.apk"));
    }

    @Test
    public void theCoverOffersTheNewerVersionAndGoesOnToTheMainScreen() throws Exception {
        // Published before MainActivity is built, so the cover's check on launch already sees 1.1.
        app.store().publishVersion("1.1", "新增了离线下载。");
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        CoverActivity cover = app.next(launcher, CoverActivity.class);
        app.waitUntil("the update is offered", () -> ShadowDialog.getLatestDialog() instanceof MessageDialog);

        app.tap(ShadowDialog.getLatestDialog(), "立即更新");
        Intent download = MainScreens.startedService(app, AppDownloadService.class);
        // The url extra is the server address plus the download path, and newestVersion carries
        // the published version to the service.
        assertEquals(app.server().address() + "download/qualeto.apk", download.getStringExtra("url"));
        assertEquals("1.1", download.getStringExtra("newestVersion"));
        app.next(cover, MainActivity.class);
        // The cover finishes as it hands over to MainActivity, so back does not return to it.
        assertTrue(cover.isFinishing());
    }

    /**
     * String.valueOf turns a missing text into the string "null" instead of throwing, so the
     * download wait simply compares false until the text is set.
     */
    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
