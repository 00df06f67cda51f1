/*
 * Checks under Robolectric that the notification settings screen loads its options from the stub
 * server's store, that each tick or dialog pick is written back there, and that a newly built
 * screen shows what was kept. A logged-in user gets email and push options. A device that is only
 * authenticated sees neither the email section nor the push setting layout, and its important-news
 * push option is kept under the session token. The two private helpers find a setting row by id
 * and click the check box inside it.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.controller.task.AuthenticateTask;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.testing.AppHarness;
import com.qualeto.android.view.SettingCheckBox;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The email and push options of the notification settings, kept by the server.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingTest {
    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void aUserChangesEachKindOfOptionAndTheServerKeepsIt() throws Exception {
        // The store keys a user's options by this id, so every wait below reads them under it.
        String userId = app.login("lin@example.com").getUser().getId();
        NotificationSettingActivity screen = Robolectric.buildActivity(NotificationSettingActivity.class).setup().get();
        TextView commentLike = screen.findViewById(R.id.notify_comment_like);
        // The comment-like row's text stays empty until the settings arrive, so a non-empty text
        // marks the load; asserting before it would race the server's answer.
        app.waitUntil("the settings load", () -> commentLike.getText().length() > 0);
        assertFalse(box(screen, R.id.follow_me).isChecked());
        assertTrue(box(screen, R.id.message_me).isChecked());
        assertEquals("只通知我关注的人", app.text(screen, R.id.notify_item_like));
        assertTrue(box(screen, R.id.push_notification_friend_join).isShown());

        // A push option.
        check(screen, R.id.push_notification_friend_join);
        // The tick is sent to the server asynchronously, so the store is polled rather than read
        // once.
        app.waitUntil("the push option is kept", () -> Boolean.TRUE.equals(app.store().pushOptions(userId).get("pushFriendJoin")));

        // The follow email, with the frequency its dialog asks for.
        check(screen, R.id.follow_me);
        // Ticking the follow email opens a frequency dialog; index 2 is the daily choice, whose
        // label the row then shows and which the store keeps as DAILY.
        app.pickOption(2); // 每天一封
        assertEquals("每天一封", app.text(screen, R.id.email_follow_frequency));
        app.waitUntil("the frequency is kept", () -> "DAILY".equals(app.store().notifyPref(userId).get("emailFollowFrequency")));
        check(screen, R.id.at_me);
        app.waitUntil("the @ email is kept", () -> Boolean.TRUE.equals(app.store().notifyPref(userId).get("emailAt")));

        // Nobody's comment likes: the comment-liked push goes off too.
        app.tap(screen, screen.getString(R.string.someone_like_my_comment));
        // Index 0 turns comment-like notices off; this one pick must set both the range to NONE
        // and the comment-liked push to false.
        app.pickOption(0);
        assertEquals("不通知", commentLike.getText().toString());
        app.waitUntil("the range and the push are kept", () -> "NONE".equals(app.store().notifyPref(userId).get("notifyCommentLike"))
                && Boolean.FALSE.equals(app.store().pushOptions(userId).get("pushCommentLiked")));

        // Shown again as kept.
        screen.finish();
        // A new screen reads everything from the server again, so its ticks and labels show what
        // was kept, not what the finished screen held.
        NotificationSettingActivity again = Robolectric.buildActivity(NotificationSettingActivity.class).setup().get();
        app.waitUntil("the settings load again", () -> app.text(again, R.id.notify_comment_like).equals("不通知"));
        assertEquals("每天一封", app.text(again, R.id.email_follow_frequency));
        assertTrue(box(again, R.id.at_me).isChecked() && box(again, R.id.push_notification_friend_join).isChecked());
        assertFalse(box(again, R.id.push_notification_comment_liked).isChecked());
    }

    @Test
    public void aVisitorSetsOnlyThePushOfImportantNews() throws Exception {
        // Authenticating the device without a login makes the screen act for a visitor.
        app.get(AuthenticateTask.class).execute(app.app(), null);
        app.waitUntil("the device is authenticated", app.get(UserService.class)::checkAuthentication);
        NotificationSettingActivity screen = Robolectric.buildActivity(NotificationSettingActivity.class).setup().get();
        // The important-news box turning ticked is the sign that the visitor's push options have
        // loaded.
        app.waitUntil("the push options load", () -> box(screen, R.id.push_notification_important).isChecked());
        assertFalse(screen.findViewById(R.id.email_notification).isShown());
        assertFalse(screen.findViewById(R.id.push_setting_layout).isShown());

        check(screen, R.id.push_notification_important);
        // With no user, the store keys the device's push options by its session token.
        String device = app.sessionToken();
        app.waitUntil("the device's option is kept", () -> Boolean.FALSE.equals(app.store().pushOptions(device).get("pushMessage")));
    }

    /**
     * The result type is inferred from the caller, so an id whose view is not a SettingCheckBox
     * fails with a ClassCastException there.
     */
    private static SettingCheckBox box(Activity screen, int id) {
        return screen.findViewById(id);
    }

    private static void check(Activity screen, int id) {
        // Clicking the inner check box, as a finger would, runs the row's own listener.
        box(screen, id).findViewById(R.id.setting_check_box).performClick();
    }
}
