/*
 * Drives offline download end to end with the stub server. The channel list is saved first, by the
 * main screen or by writeChannels. The download screen lists the channels and asks the download
 * service to start. Robolectric only records those starts, so the test binds its own service
 * instance and hands the recorded intents to it. Settings chosen on the settings screen come back
 * to the download screen as an activity result and restart the download. The timed download is run
 * by replaying the alarm's saved intent on a mobile network and then on Wi-Fi. The service field
 * is shared by bindService, deliverStarts and the @After method, which destroys it.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.controller.task.AuthenticateTask;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.service.OfflineDownloadService;
import com.qualeto.android.testing.AppHarness;
import com.qualeto.model.domain.mobile.MobileSubscription;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Offline download, its settings and its daily timed download; and which channels it
 * offers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ArticleScreens.RecordingWebView.class)
public class OfflineDownloadTest {
    @Rule
    public final AppHarness app = new AppHarness();

    /**
     * Set by bindService or by a test; deliverStarts needs it non-null, and stopTheDownload
     * destroys it after each test.
     */
    private ServiceController<OfflineDownloadService> service;

    @Test
    public void aNewUserPicksChannelsAndModeStartsStopsDownloadsToTheEndAndReadsOffline() throws Exception {
        MainActivity main = MainScreens.openAsNewUser(app);
        // The channel file appears only once the main screen has fetched and saved it, and the
        // download screen's list depends on it.
        app.waitUntil("the main screen keeps its channels",
                () -> app.get(FileHelper.class).getFileLastModifiedTime("my_subscriptions", false) != null);
        // Bound before the click, so the download screen finds this service when it binds.
        bindService();
        main.findViewById(R.id.offline_download).performClick();
        // The test network is not Wi-Fi, so the screen first asks for a confirmation, which 确定
        // accepts.
        app.tap(ShadowDialog.getLatestDialog(), "确定"); // not on Wi-Fi
        OfflineDownloadActivity screen = app.next(main, OfflineDownloadActivity.class);
        LinearLayout rows = screen.findViewById(R.id.channel_list);
        app.waitUntil("the channels are listed", () -> rows.getChildCount() == 4);
        assertEquals(List.of("猜你喜欢", "科技前沿", "财经观察", "体育快讯"), titles(rows));
        // Until this runs, the screen's start requests are only recorded, and nothing downloads.
        deliverStarts();

        // The download starts as the screen opens: stopped once it moves on, then started again.
        TextView total = screen.findViewById(R.id.progress);
        // Either the total leaving 0% or the first row showing progress proves that the download
        // is running before it is stopped.
        app.waitUntil("the download moves on", () -> !"0%".equals(total.getText().toString())
                || !app.text(rows.getChildAt(0), R.id.progress).isEmpty());
        app.tap(screen, "停止下载");
        assertEquals("已取消", app.text(rows.getChildAt(3), R.id.button));
        app.tap(screen, "开始下载");
        app.waitUntil("the download ends", () -> "100%".equals(total.getText().toString()));
        assertEquals("开始下载", app.text(screen, R.id.button));

        // The settings: no 体育快讯, and the text only; the download starts again with them.
        screen.findViewById(R.id.top_bar_right_btn).performClick();
        // The settings screen is started for a result; the same intent is passed to receiveResult
        // so that the result matches the request.
        Intent settingsIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        OfflineDownloadSettingActivity settings = Robolectric.buildActivity(OfflineDownloadSettingActivity.class,
                settingsIntent).setup().get();
        LinearLayout channels = settings.findViewById(R.id.channel_list);
        app.waitUntil("the channels are listed", () -> channels.getChildCount() == 4);
        app.tap(settings, settings.getString(R.string.offline_download_mode));
        // Option 1 is text only, as the description asserted next shows.
        app.pickOption(1);
        assertEquals("只下载文字", app.text(settings, R.id.offline_download_mode_desc));
        // Row 3 is 体育快讯; unticking it is why the list later comes back with three rows.
        channels.getChildAt(3).findViewById(R.id.setting_check_box).performClick();
        settings.finish();
        // Robolectric does not deliver results, so the settings' result code is handed over by
        // hand, and the download screen reloads and starts again.
        shadowOf(screen).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), null);
        app.waitUntil("the list comes back without it", () -> rows.getChildCount() == 3);
        assertEquals("停止下载", app.text(screen, R.id.button));
        // The restart is another recorded start, so it must be delivered too.
        deliverStarts();
        app.waitUntil("the download ends", () -> "开始下载".equals(app.text(screen, R.id.button)));
        assertEquals("100%", total.getText().toString());
        for (int i = 0; i < rows.getChildCount(); i++) {
            // A finished channel's button has no text because it shows a tick.
            assertEquals("", app.text(rows.getChildAt(i), R.id.button)); // the tick
        }
        assertNotNull(notification(R.id.notify_offline_download_finished));
        // The service leaves the foreground once every channel is done.
        assertTrue(shadowOf(service.get()).isForegroundStopped());

        // With the network off, 财经观察 shows its two downloaded pages, and an article reads.
        screen.finish();
        app.stopServer();
        // With the server stopped and no active network, the pages can only come from the
        // downloaded files.
        shadowOf(app.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        main.findViewById(R.id.channel_list_menu).performClick();
        ListView menu = main.findViewById(R.id.channel_list);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (app.text(menu.getChildAt(i), R.id.title).equals("财经观察")) {
                // Clicking the row titled 财经观察 in the channel menu makes the main screen's reader
                // list show that channel.
                menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
            }
        }
        HeaderViewListAdapter list = (HeaderViewListAdapter) ((ListView) main.findViewById(R.id.reader_list)).getAdapter();
        // The wrapped adapter leaves out the list's header and footer views, so its count covers
        // only the channel's own rows.
        app.waitUntil("the downloaded pages show", () -> list.getWrappedAdapter().getCount() == 6);
        ArticleScreens articles = new ArticleScreens(app);
        app.tap(main, "央行公布上月金融数据");
        ArticleActivity article = app.next(main, ArticleActivity.class);
        WebView page = ArticleScreens.webView(article);
        // Robolectric loads no page, so the finish callback is fired by hand; the screen then
        // pushes the article, and the recording shadow captures the setContent call.
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/article.html");
        assertTrue(articles.waitForCall("setContent").contains("这是一篇来自财经周刊的文章"));
    }

    @Test
    public void theDailyTimedDownloadRunsOnWifiAndIsSkippedOtherwise() throws Exception {
        startAsNewUser();
        OfflineDownloadSettingActivity settings = Robolectric.buildActivity(OfflineDownloadSettingActivity.class).setup().get();
        app.waitUntil("the channels are listed", () -> ((LinearLayout) settings.findViewById(R.id.channel_list)).getChildCount() == 4);
        // Ticking timed download asks for a time before any alarm is set.
        settings.findViewById(R.id.timing_download).findViewById(R.id.setting_check_box).performClick();
        app.waitUntil("the time is asked", () -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowAlarmManager alarms = shadowOf(app.app().getSystemService(AlarmManager.class));
        app.waitUntil("the alarm is set", () -> alarms.peekNextScheduledAlarm() != null);
        assertTrue(((TextView) settings.findViewById(R.id.download_time)).getText().toString().endsWith("7:30"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, so the alarm repeats once a day.
        assertEquals(24 * 60 * 60 * 1000, alarm.interval);
        // The alarm's pending intent holds the start that the alarm would send; replaying it runs
        // the service as the alarm would.
        Intent timed = shadowOf(alarm.operation).getSavedIntent();

        // On the mobile network the alarm only tells that it skipped.
        service = Robolectric.buildService(OfflineDownloadService.class).create();
        // A started service, not a bound one; start ids 1 and then 2 keep the two replays apart.
        service.withIntent(timed).startCommand(0, 1);
        assertNotNull(notification(R.id.timing_offline_download_skipped));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // A connected Wi-Fi network is what lets the timed run go ahead.
        shadowOf(app.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        service.withIntent(timed).startCommand(0, 2);
        app.waitUntil("the timed download ends", () -> notification(R.id.notify_offline_download_finished) != null);
        // This visitor's settings untick nothing and keep images, so 体育快讯 and at least one image
        // file are written.
        assertTrue(new File(FileHelper.getStorageDirectory(app.app()), "reader_modules/体育快讯").isFile());
        assertTrue(count(new File(FileHelper.getStorageDirectory(app.app()), "images")) > 0);
    }

    @Test
    public void theTimePickerIsShownAgainOnTheRecreatedSettingsScreen() throws Exception {
        startAsNewUser();
        ActivityController<OfflineDownloadSettingActivity> controller =
                Robolectric.buildActivity(OfflineDownloadSettingActivity.class).setup();
        app.waitUntil("the channels are listed",
                () -> ((LinearLayout) controller.get().findViewById(R.id.channel_list)).getChildCount() == 4);
        controller.get().findViewById(R.id.timing_download).findViewById(R.id.setting_check_box).performClick();
        app.waitUntil("the time is asked", () -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);

        // recreate destroys the activity and builds a new one; the picker must be shown again by
        // the new instance.
        OfflineDownloadSettingActivity settings = controller.recreate().get(); // as a rotation does
        // The latest dialog may still be the old instance's picker, so every shown dialog is
        // searched for one that is still showing.
        app.waitUntil("the time is asked again", () -> ShadowDialog.getShownDialogs().stream()
                .anyMatch(dialog -> dialog instanceof TimePickerDialog && dialog.isShowing()));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> dialog instanceof TimePickerDialog && dialog.isShowing()).findFirst().get();
        time.updateTime(7, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The time must land on the new instance's label.
        app.waitUntil("the time shows",
                () -> ((TextView) settings.findViewById(R.id.download_time)).getText().toString().endsWith("7:30"));
    }

    @Test
    public void theChannelsOfferedAreTheGuessTheReadLaterOfAUserAndHisChannelsLessTheUnticked() throws Exception {
        app.login("lin@example.com");
        writeChannels();
        OfflineDownloadSettingActivity settings = Robolectric.buildActivity(OfflineDownloadSettingActivity.class).setup().get();
        LinearLayout channels = settings.findViewById(R.id.channel_list);
        // Five rows for a logged-in user: the guess channel, the read-later list and the three
        // subscriptions. Unticking rows 0 and 2 leaves the three titles asserted below.
        app.waitUntil("the channels are listed", () -> channels.getChildCount() == 5);
        channels.getChildAt(0).findViewById(R.id.setting_check_box).performClick();
        channels.getChildAt(2).findViewById(R.id.setting_check_box).performClick();
        app.tap(settings, settings.getString(R.string.offline_download_mode));
        app.pickOption(1);
        settings.finish();

        OfflineDownloadActivity screen = openOfflineDownload();
        assertEquals(List.of("我的待读", "财经观察", "体育快讯"), titles(screen.findViewById(R.id.channel_list)));
        TextView total = screen.findViewById(R.id.progress);
        app.waitUntil("the download ends", () -> "100%".equals(total.getText().toString()));
        // Text only: the read-later articles without any image.
        assertTrue(new File(app.app().getFilesDir(), "collection_modules/待读").isFile());
        assertTrue(new File(FileHelper.getStorageDirectory(app.app()), "articles/a12").isFile());
        // Text-only mode writes no images, so the images directory is absent or empty.
        assertEquals(0, count(new File(FileHelper.getStorageDirectory(app.app()), "images")));
    }

    @Test
    public void channelsThatTheServerDoesNotAnswerEndUnfinished() throws Exception {
        startAsNewUser();
        // The server stops after the channels are saved, so the list still shows but every
        // download fails.
        app.stopServer();
        OfflineDownloadActivity screen = openOfflineDownload();
        LinearLayout rows = screen.findViewById(R.id.channel_list);
        // The wait is on the last row; the loop below then checks every row.
        app.waitUntil("each channel ends unfinished", () -> app.text(rows.getChildAt(3), R.id.button).equals("未完成"));
        for (int i = 0; i < rows.getChildCount(); i++) {
            assertEquals("未完成", app.text(rows.getChildAt(i), R.id.button));
        }
        // Channels that end unfinished still count toward the total, so it reaches 100% and the
        // button offers a new start.
        assertEquals("100%", app.text(screen, R.id.progress));
        assertEquals("开始下载", app.text(screen, R.id.button));
    }

    @After
    public void stopTheDownload() {
        if (service != null) {
            // A service that a test created must not outlive that test.
            service.destroy();
        }
    }

    private static int count(File dir) {
        String[] files = dir.list();
        // dir.list returns null when the directory does not exist, which counts as zero files.
        return files == null ? 0 : files.length;
    }

    private void startAsNewUser() throws Exception {
        // Authenticates the device as a visitor and saves the channel list that the download
        // screens need.
        app.get(AuthenticateTask.class).execute(app.app(), null);
        app.waitUntil("the device is authenticated", app.get(UserService.class)::checkAuthentication);
        writeChannels();
    }

    /**
     * The channel list as the main screen keeps it.
     */
    private void writeChannels() throws Exception {
        // Fetches the channel list through the app's own HTTP helper and writes it to the file the
        // screens read.
        List<MobileSubscription> channels = app.get(HttpHelper.class).get("subscription", Collections.<String, Object> emptyMap(),
                new TypeReference<ArrayList<MobileSubscription>>() {}, "subscriptions");
        app.get(FileHelper.class).write(channels, "my_subscriptions");
    }

    /**
     * Opens the screen with the download service bound to it, and hands the service its start.
     */
    private OfflineDownloadActivity openOfflineDownload() throws Exception {
        bindService();
        OfflineDownloadActivity screen = Robolectric.buildActivity(OfflineDownloadActivity.class).setup().get();
        LinearLayout rows = screen.findViewById(R.id.channel_list);
        // Once rows show, the screen has already asked for its start, so deliverStarts finds it.
        app.waitUntil("the channels are listed", () -> rows.getChildCount() > 0);
        deliverStarts();
        return screen;
    }

    /**
     * The download service that the screens bind (Robolectric binds what it is given).
     */
    private void bindService() {
        service = Robolectric.buildService(OfflineDownloadService.class).create();
        // Robolectric returns this binder to any bindService call for this component, so the
        // screens talk to this instance.
        shadowOf(app.app()).setComponentNameAndServiceForBindService(
                new ComponentName(app.app(), OfflineDownloadService.class), service.get().onBind(null));
    }

    /**
     * Hands the service the starts that the screen asked for (Robolectric only records them).
     */
    private void deliverStarts() {
        Intent intent;
        // Drains every recorded start for the service; only those with processItems are delivered,
        // and the rest are dropped.
        while ((intent = MainScreens.startedService(app, OfflineDownloadService.class)) != null) {
            if (intent.hasExtra("processItems")) {
                service.withIntent(intent).startCommand(0, 1);
            }
        }
    }

    private android.app.Notification notification(int id) {
        // Null until the service has posted a notification with that id.
        return shadowOf(app.app().getSystemService(NotificationManager.class)).getNotification(id);
    }

    private List<String> titles(LinearLayout rows) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(app.text(rows.getChildAt(i), R.id.title));
        }
        return titles;
    }
}
