package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.qualeto.android.R;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.testing.AppHarness;
import com.qualeto.model.domain.mobile.MobileUser;
import com.sina.sso.RemoteSSO;

import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Signing in with a Sina Weibo account through the Weibo app's single sign-on, or on the
 * Weibo's web page when no Weibo app is there; and with a QQ Weibo account on the web page.
 */
@RunWith(RobolectricTestRunner.class)
public class WeiboSignInTest {
    private static final String SSO_ACTION = "com.sina.weibo.remotessoservice";

    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void aSinaUserSignsInThroughTheWeiboApp() throws Exception {
        installStandInWeiboApp();
        // As on Android, unbinding calls no onServiceDisconnected, which would start the web sign-in.
        shadowOf(app.app()).setUnbindServiceCallsOnServiceDisconnected(false);
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        app.tap(screen, screen.getString(R.string.login_by_sina));
        app.waitUntil("the Weibo app is asked to sign in", () -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        Intent signOn = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.sina.weibo.SSOActivity", signOn.getComponent().getClassName());

        // The Weibo app signs its user in and answers with his token.
        Intent answer = new Intent().putExtra("access_token", "sina-token-s3").putExtra("expires_in", "86400")
                .putExtra("refresh_token", "refresh-s3").putExtra("_weibo_appPackage", "com.sina.weibo")
                .putExtra("_weibo_transaction", signOn.getStringExtra("_weibo_transaction"));
        shadowOf(screen).receiveResult(signOn, Activity.RESULT_OK, answer);

        UserService userService = app.get(UserService.class);
        app.waitUntil("the Weibo user is logged in and the screen closes", screen::isFinishing);
        MobileUser user = userService.getLoginUserInfo().getUser();
        assertEquals("_王小二", user.getScreenName());
        assertNull(userService.getLoginUserInfo().getEmail());
        assertEquals(user.getId(), app.store().weiboAccount("sina3").userId);
    }

    @Test
    public void usersSignInOnTheWeiboPageWithQQAndWithSinaWhenNoWeiboAppIsThere() throws Exception {
        shadowOf(app.app()).declareActionUnbindable(SSO_ACTION);
        UserService userService = app.get(UserService.class);

        signInOnTheWebAs(R.string.login_by_qq, "腾讯读者", R.id.result_code_qq_oauth);
        assertEquals("_腾讯读者", userService.getLoginUserInfo().getUser().getScreenName());

        userService.logoutAndClean();
        signInOnTheWebAs(R.string.login_by_sina, "林小夕的微博", R.id.result_code_sina_oauth);
        assertEquals("林小夕", userService.getLoginUserInfo().getUser().getScreenName());
    }

    /**
     * Signs in on the web page that a button of the login screen starts, the login screen opened
     * from the sign-up guide; both close then, as after an email login.
     */
    private void signInOnTheWebAs(int button, String weiboScreenName, int resultCode) throws Exception {
        AccountCreationActivity guide = Robolectric.buildActivity(AccountCreationActivity.class).setup().get();
        app.tap(guide, guide.getString(R.string.login_by_email));
        LoginActivity login = app.next(guide, LoginActivity.class);
        app.tap(login, login.getString(button));
        WeiboWebViewLoginActivity web = WeiboAuthorizePage.signInOnTheWeb(app, login, WeiboWebViewLoginActivity.class,
                weiboScreenName);
        assertEquals(resultCode, shadowOf(web).getResultCode());
        assertTrue(app.get(UserService.class).isLoggedIn());
        shadowOf(login).receiveResult(web.getIntent(), resultCode, null);
        assertTrue(login.isFinishing());
        assertTrue(guide.isFinishing());
    }

    /**
     * A Weibo app signed with the certificate the app trusts, with its single-sign-on service.
     */
    private void installStandInWeiboApp() {
        // The app itself is signed, as an installed app is.
        shadowOf(app.app().getPackageManager()).getInternalMutablePackageInfo(app.app().getPackageName()).signatures =
                new Signature[] {new Signature("app certificate".getBytes(StandardCharsets.UTF_8))};
        PackageInfo weibo = new PackageInfo();
        weibo.packageName = "com.sina.weibo";
        weibo.versionCode = 20000;
        weibo.signatures = new Signature[] {new Signature("stand-in Weibo certificate".getBytes(StandardCharsets.UTF_8))};
        weibo.applicationInfo = new ApplicationInfo();
        weibo.applicationInfo.packageName = weibo.packageName;
        shadowOf(app.app().getPackageManager()).installPackage(weibo);
        ComponentName signOnActivity = new ComponentName(weibo.packageName, "com.sina.weibo.SSOActivity");
        shadowOf(app.app().getPackageManager()).addActivityIfNotPresent(signOnActivity);
        RemoteSSO.Stub service = new RemoteSSO.Stub() {
            @Override
            public String getPackageName() {
                return signOnActivity.getPackageName();
            }

            @Override
            public String getActivityName() {
                return signOnActivity.getClassName();
            }
        };
        shadowOf(app.app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(SSO_ACTION).setPackage(weibo.packageName),
                new ComponentName(weibo.packageName, "com.sina.weibo.RemoteSSOService"), service);
    }
}
