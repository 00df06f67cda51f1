/*
 * Checks that a screen meant for signed-in users sends a signed-out user to
 * AccountCreationActivity. It also checks that a link handed to that guide ends up in the new
 * account's read-later folder once a web sign-in completes. The guide's intent is taken from the
 * app's started activities, given share extras and built by hand. The web sign-in screen's result
 * is then passed back to the guide by hand, as Robolectric does not deliver it.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.qualeto.android.R;
import com.qualeto.android.testing.AppHarness;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;
import com.qualeto.stub.server.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The sign-up guide: what is for signed-in users sends a signed-out user to the guide, and a
 * link shared into the app before he signs in is sent once he has.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpGuideTest {
    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void aSignedOutUserGoesToTheGuideAndTheLinkHeSharedIsSentOnceHeSignsIn() throws Exception {
        // WeiboSettingActivity is opened for the SINA app. With no one signed in, it starts the
        // guide instead, and the store's sina1 account shows syncLike set at this point.
        Bundle extras = new Bundle();
        extras.putSerializable("app", MobileSocialConnectApp.SINA);
        Robolectric.buildActivity(WeiboSettingActivity.class,
                Utils.createIntent(app.app(), R.string.uri_weibo_setting_component, extras)).setup();
        Intent guide = shadowOf(app.app()).getNextStartedActivity();
        assertEquals(AccountCreationActivity.class.getName(), guide.getComponent().getClassName());
        assertTrue(app.store().weiboAccount("sina1").syncLike);

        // The guide, as the share target opens it with a link to collect.
        guide.putExtra("shareType", 1).putExtra("title", "一篇好文章").putExtra("url", "http://news.example/good");
        // shareType 1 with a title and url marks the guide as opened from a share. The QQ sign-in
        // then runs on the web screen, and that screen's result code is forwarded to the guide.
        ActivityController<AccountCreationActivity> screen = Robolectric.buildActivity(AccountCreationActivity.class, guide).setup();
        app.tap(screen.get(), screen.get().getString(R.string.login_by_qq));
        WeiboWebViewLoginActivity web = WeiboAuthorizePage.signInOnTheWeb(app, screen.get(),
                WeiboWebViewLoginActivity.class, "腾讯读者");
        shadowOf(screen.get()).receiveResult(web.getIntent(), shadowOf(web).getResultCode(), null);

        // The link article is looked up by its url and must be in the read-later folder of the
        // user tied to the qq1 account.
        String userId = app.store().weiboAccount("qq1").userId;
        app.waitUntil("the link is collected", () -> app.store().linkArticle("http://news.example/good") != null
                && app.store().folder(userId, Store.READ_IT_LATER).itemIds.contains(app.store().linkArticle("http://news.example/good").id));
    }
}
