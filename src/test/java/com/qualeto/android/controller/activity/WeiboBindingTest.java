/*
 * Exercises the Weibo binding, sync settings and Weibo friends screens against the stub server.
 * Each test logs a seeded user in, clicks buttons and list rows, and checks the screen as well as
 * the store's WeiboAccount records. Web sign-in goes through WeiboAuthorizePage.signInOnTheWeb.
 * The finished web screen's result is then handed back to the binding screen by hand with
 * receiveResult, under the intent that started it.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.qualeto.android.R;
import com.qualeto.android.model.domain.WeiboSyncStyle;
import com.qualeto.android.testing.AppHarness;
import com.qualeto.android.util.Utils;
import com.qualeto.stub.server.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Binding a Weibo account and its sync settings; the Weibo friends, followed or invited.
 */
@RunWith(RobolectricTestRunner.class)
public class WeiboBindingTest {
    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void aUserBindsHisQQWeiboOnTheWebAndChangesHisSinaSyncSettings() throws Exception {
        app.login("lin@example.com");
        // Built from the binding URI resource through Utils.createIntent, the same way the app
        // opens it.
        ActivityController<WeiboBindingActivity> binding = Robolectric.buildActivity(WeiboBindingActivity.class,
                Utils.createIntent(app.app(), R.string.uri_weibo_binding_component, null)).setup();
        Button sina = binding.get().findViewById(R.id.sina_weibo);
        Button qq = binding.get().findViewById(R.id.qq_weibo);
        String syncSetting = binding.get().getString(R.string.weibo_sync_setting);
        // Sina is already bound, so its button shows the sync-setting label. QQ shows the
        // unbinding_weibo text until the web sign-in binds it.
        app.waitUntil("the bound accounts show", () -> syncSetting.equals(sina.getText().toString()));
        assertEquals(binding.get().getString(R.string.unbinding_weibo), qq.getText().toString());

        qq.performClick();
        WeiboWebViewBindingActivity web = WeiboAuthorizePage.signInOnTheWeb(app, binding.get(),
                WeiboWebViewBindingActivity.class, "腾讯读者");
        shadowOf(binding.get()).receiveResult(web.getIntent(), shadowOf(web).getResultCode(), null);
        app.waitUntil("QQ shows as bound", () -> syncSetting.equals(qq.getText().toString()));
        // Account qq1, the one Lin picked on the authorize page, is now tied to u1 in the store.
        assertEquals("u1", app.store().weiboAccount("qq1").userId);
        assertEquals(Activity.RESULT_OK, shadowOf(binding.get()).getResultCode());

        // The Sina settings: sync the comments one likes too, and likes with their summary.
        shadowOf(binding.get()).clearNextStartedActivities();
        sina.performClick();
        WeiboSettingActivity settings = app.next(binding.get(), WeiboSettingActivity.class);
        // The record is read once and then polled: the waits below see the server's updates to its
        // fields.
        Store.WeiboAccount sinaAccount = app.store().weiboAccount("sina1");
        // Clicking before the settings have loaded would hit an unfilled layout.
        app.waitUntil("the settings load", () -> settings.findViewById(R.id.sync_like_item_down_layout).isShown());
        settings.findViewById(R.id.like_comment).findViewById(R.id.setting_check_box).performClick();
        app.waitUntil("the setting is saved", () -> sinaAccount.syncCommentLike);

        app.tap(settings, settings.getString(R.string.weibo_sync_style));
        // The style dialog lists its options in WeiboSyncStyle order, so the enum's ordinal picks
        // the entry.
        app.pickOption(WeiboSyncStyle.TITLE_SUMMARY_AND_LINK.ordinal());
        app.waitUntil("the style is saved",
                () -> WeiboSyncStyle.TITLE_SUMMARY_AND_LINK.getFormat().equals(sinaAccount.likeFormat));
        // Turning on comment-like sync and the summary style leaves the existing like and comment
        // sync on.
        assertTrue(sinaAccount.syncLike && sinaAccount.syncComment);
    }

    @Test
    public void zhouFollowsAWeiboFriendWhoJoinedAndInvitesOneWhoHasNot() throws Exception {
        app.login("zhou@example.com");
        AddFriendsActivity addFriends = Robolectric.buildActivity(AddFriendsActivity.class).setup().get();
        app.tap(addFriends, addFriends.getString(R.string.sina_weibo));
        WeiboFriendsActivity friends = app.next(addFriends, WeiboFriendsActivity.class);
        app.waitUntil("the friends who joined and who did not show",
                () -> app.shows(friends, "新浪微博：林小夕的微博") && app.shows(friends, "王小二"));

        ListView list = friends.findViewById(R.id.list_view);
        // The first row's follow button belongs to the friend who joined.
        list.getChildAt(0).findViewById(R.id.follow).performClick();
        app.waitUntil("zhou follows lin", () -> app.store().followings("u2").contains("u1"));

        app.tap(friends, friends.getString(R.string.weibo_friends_invite));
        InviteActivity invite = app.next(friends, InviteActivity.class);
        // The invitation box is prefilled with invite_hint_text, formatted with the site name and
        // the friend's name.
        assertEquals(invite.getString(R.string.invite_hint_text, "示例网", "王小二"),
                ((EditText) invite.findViewById(R.id.edit_box)).getText().toString());
        invite.findViewById(R.id.send).performClick();
        // The invite screen finishes once sending has succeeded.
        app.waitUntil("the invitation is published", invite::isFinishing);
        // The text published on sina2 is exactly the prefilled message.
        assertEquals(invite.getString(R.string.invite_hint_text, "示例网", "王小二"),
                app.store().weiboAccount("sina2").published.get(0));
    }
}
