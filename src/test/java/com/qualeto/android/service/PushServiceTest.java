/*
 * Drives PushService end to end against the stub server's push broker.
 * startPushServiceAsTheMainScreenDoes runs GetPushConfTask, takes the service start it records,
 * and builds the service from that intent. The tests then wait for topic subscriptions, push
 * through the server, and read the notifications and their content intents from the
 * NotificationManager shadow. One test turns off an option in NotificationSettingActivity and
 * checks that the store keeps it. The other drops the broker connection and relies on
 * NetworkStateChangeReceiver to start the service again.
 */
package com.qualeto.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.qualeto.android.R;
import com.qualeto.android.controller.activity.NotificationSettingActivity;
import com.qualeto.android.controller.task.GetPushConfTask;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.receiver.NetworkStateChangeReceiver;
import com.qualeto.android.testing.AppHarness;
import com.qualeto.android.view.SettingCheckBox;
import com.qualeto.model.domain.mobile.MobileNotification.MobileNotificationType;
import com.qualeto.stub.server.PushPaths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void pushedNewsAndNotificationsShowAndOpenTheirScreens() throws Exception {
        // Logs in before the service starts, so that the user topic waited for below is among its
        // subscriptions.
        app.login("lin@example.com");
        startPushServiceAsTheMainScreenDoes();
        app.waitUntil("the service subscribes to the user's topic",
                () -> app.server().pushTopics().contains(PushPaths.userTopic("u1")));
        NotificationManager notifications = (NotificationManager) app.app().getSystemService(Context.NOTIFICATION_SERVICE);

        app.server().pushNews("i7", "今日要闻");
        // Pushes reach the app over its broker connection on another thread, so the news
        // notification is awaited under its fixed id, R.id.notify_news.
        app.waitUntil("the news shows", () -> shadowOf(notifications).getNotification(R.id.notify_news) != null);
        Notification news = shadowOf(notifications).getNotification(R.id.notify_news);
        assertEquals("今日要闻", news.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent reads the intent wrapped in the notification's PendingIntent. The article
        // travels as an ArticleInfo parcelable under "articleInfo".
        Intent article = shadowOf(news.contentIntent).getSavedIntent();
        assertEquals("com.qualeto.android.controller.activity.ArticleActivity", article.getComponent().getClassName());
        assertEquals("i7", article.<ArticleInfo> getParcelableExtra("articleInfo").getItemId());

        app.server().pushNotification("u1", "FOLLOW", "周一白关注了你");
        app.waitUntil("the notification shows",
                () -> shadowOf(notifications).getNotification(R.id.notify_notification) != null);
        Intent main = shadowOf(shadowOf(notifications).getNotification(R.id.notify_notification).contentIntent)
                .getSavedIntent();
        assertEquals("com.qualeto.android.controller.activity.MainActivity", main.getComponent().getClassName());
        assertEquals("FOLLOW", main.getStringExtra("notificationType"));
        // The main screen is opened with skipCover set to true.
        assertTrue(main.getBooleanExtra("skipCover", false));

        // With 新粉丝 off in the notification settings, a new fan is not pushed; the news still is.
        NotificationSettingActivity settings = Robolectric.buildActivity(NotificationSettingActivity.class).setup().get();
        SettingCheckBox newFans = settings.findViewById(R.id.push_notification_following);
        // Waits until the box shows checked, that is until the loaded option is on, so that the
        // click below turns it off rather than toggling an unloaded default.
        app.waitUntil("the push options load", newFans::isChecked);
        // The click goes to the inner setting_check_box view, not to the SettingCheckBox itself.
        newFans.findViewById(R.id.setting_check_box).performClick();
        app.waitUntil("the option is kept", () -> Boolean.FALSE.equals(app.store().pushOptions("u1").get("pushNewFollowing")));
        // Clears the earlier notifications, so that the null check at the end concerns only the
        // new follow.
        notifications.cancelAll();
        app.store().addNotification("u1", MobileNotificationType.FOLLOW, "u3", null, null);
        // The news push is awaited as a marker that the push round has been handled. The missing
        // follow notification afterwards is then not just lateness.
        app.server().pushNews("i8", "晚间要闻");
        app.waitUntil("the news shows", () -> shadowOf(notifications).getNotification(R.id.notify_news) != null);
        assertNull(shadowOf(notifications).getNotification(R.id.notify_notification));
    }

    @Test
    public void theNetworkComingBackConnectsThePushServiceAgain() throws Exception {
        ServiceController<PushService> service = startPushServiceAsTheMainScreenDoes();
        // No login in this test, so the service's subscription to this device's topic marks it as
        // connected.
        String deviceTopic = PushPaths.deviceTopic(app.get(UserService.class).getDeviceId());
        app.waitUntil("the service subscribes", () -> app.server().pushTopics().contains(deviceTopic));
        app.server().reset(); // the broker drops the connection, as a network loss does
        // The network comes back a while later: a client id the broker is still dropping cannot
        // connect again at once.
        Thread.sleep(500);
        // As the main screen registers the receiver.
        app.app().registerReceiver(app.get(NetworkStateChangeReceiver.class),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // The broadcast reaches the receiver registered just above, as a real connectivity change
        // would.
        app.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        // peek leaves the recorded start in place for the next line to take.
        app.waitUntil("PushService is started again", () -> shadowOf(app.app()).peekNextStartedService() != null);
        // Delivers the new start to the same service instance with start id 2, after the first
        // start's id 1.
        service.withIntent(shadowOf(app.app()).getNextStartedService()).startCommand(0, 2);
        app.waitUntil("the service subscribes again", () -> app.server().pushTopics().contains(deviceTopic));
    }

    /**
     * Runs GetPushConfTask as MainActivity does, and the service with the start it asks for.
     */
    private ServiceController<PushService> startPushServiceAsTheMainScreenDoes() throws Exception {
        new GetPushConfTask(app.app()).execute();
        app.waitUntil("PushService is started", () -> shadowOf(app.app()).peekNextStartedService() != null);
        // The service is created, then started with flags 0 and start id 1, from the intent
        // GetPushConfTask asked the application to start.
        return Robolectric.buildService(PushService.class, shadowOf(app.app()).getNextStartedService()).create()
                .startCommand(0, 1);
    }
}
