/*
 * Drives the registration, login and logout screens under Robolectric against the stub server
 * behind AppHarness, and checks both what the screens show and what the server's store and the
 * app's helpers hold afterwards. Each test builds its activity directly, types into its fields,
 * taps a labelled control through the harness and then waits on a condition, because the server
 * calls finish asynchronously. Toasts are read through ShadowToast and reset after each match, so
 * a later expectation can't be met by an earlier toast with the same text. The logout test drives
 * PushService by hand, since Robolectric records service starts but does not run them.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.qualeto.android.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.service.PushService;
import com.qualeto.android.testing.AppHarness;
import com.qualeto.android.util.Utils;
import com.qualeto.stub.server.PushPaths;

import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 11 and 12: a new user registers through the checks of the form, and a user logs in with
 * email and password, and logs out from his account screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationAndLoginTest {
    /**
     * A new harness for each test. It supplies the app, its services through get, the stub server
     * and its store, and the tap and wait helpers that every test here uses.
     */
    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void aNewUserRegistersOnceTheFormPassesTheChecksAndCanLogInAfterwards() throws Exception {
        // startFrom only starts an activity. The intent it started is taken from the app's record
        // and used to build RegistrationActivity, so the screen gets the extras a real launch
        // would carry.
        BaseRegistrationActivity.startFrom(app.app(), null);
        Intent intent = shadowOf(app.app()).getNextStartedActivity();
        RegistrationActivity screen = Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
        EditText screenName = screen.findViewById(R.id.screen_name);
        EditText email = screen.findViewById(R.id.email);
        EditText password = screen.findViewById(R.id.password);
        String register = screen.getString(R.string.account_register);

        // Leaving the name field asks the server about it.
        screenName.requestFocus();
        screenName.setText("林小夕");
        email.requestFocus();
        // Moving focus from the name field to the email field is what sends the name to the
        // server. The stub store already holds this name, so the taken-name toast comes back.
        expectToast("该昵称已被使用");

        // Each invalid field is submitted with register and answered by its own toast. First comes
        // an email with no dotted domain.
        email.setText("xiaolin@example");
        password.setText("secret12");
        app.tap(screen, register);
        expectToast("邮箱格式不正确");

        // Next comes a password of 3 characters, which is below the 6 to 16 range named in the
        // toast.
        email.setText("xiaolin@example.com");
        password.setText("123");
        app.tap(screen, register);
        expectToast("密码长度须为6-16个字符");

        password.setText("secret12");
        app.tap(screen, register);
        // With email and password now valid, the taken name still blocks the submit, not only the
        // focus change.
        expectToast("该昵称已被使用");

        screenName.setText("小林同学");
        app.tap(screen, register);
        UserService userService = app.get(UserService.class);
        // The screen finishing is the sign that the server created the account and the app logged
        // in with it.
        app.waitUntil("the new user is logged in and the screen closes", screen::isFinishing);
        assertEquals("小林同学", userService.getLoginUserInfo().getUser().getScreenName());
        assertEquals("xiaolin@example.com", userService.getLoginUserInfo().getEmail());
        // A new account sets show_first_subscription_channel. It is read with false as the
        // default, so an unset flag fails the test.
        assertTrue(app.get(PreferencesHelper.class).get(Boolean.class, R.id.show_first_subscription_channel, false));
        // The stub store accepting the password shows that the account exists on the server side,
        // not only in the app.
        assertNotNull(app.store().checkPassword("xiaolin@example.com", "secret12"));
    }

    @Test
    public void aUserLogsInWithEmailAndPasswordAndAWrongPasswordIsRefused() throws Exception {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.email)).setText("lin@example.com");
        ((EditText) screen.findViewById(R.id.password)).setText("wrong123");
        app.tap(screen, screen.getString(R.string.account_login));
        // The wrong password keeps the screen open with login_error and leaves no one logged in.
        // The same screen is then reused with the right password.
        expectToast(screen.getString(R.string.login_error));
        UserService userService = app.get(UserService.class);
        assertFalse(userService.isLoggedIn());

        ((EditText) screen.findViewById(R.id.password)).setText("lin12345");
        app.tap(screen, screen.getString(R.string.account_login));
        app.waitUntil("lin is logged in and the screen closes", screen::isFinishing);
        assertEquals("林小夕", userService.getLoginUserInfo().getUser().getScreenName());
    }

    /**
     * A login goes out without the session the app had, and the new session's cookie is kept, also
     * across a restart.
     */
    @Test
    public void theCookieOfTheLoginIsKeptAndTheOldSessionIsNotSentWithIt() throws Exception {
        // A first login as another user gives the app a session cookie before the login screen
        // sends its request.
        app.login("zhou@example.com");
        HttpHelper httpHelper = app.get(HttpHelper.class);
        String zhousCookie = httpHelper.getCookie();

        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.email)).setText("lin@example.com");
        ((EditText) screen.findViewById(R.id.password)).setText("lin12345");
        app.tap(screen, screen.getString(R.string.account_login));
        UserService userService = app.get(UserService.class);
        app.waitUntil("lin is logged in", () -> "林小夕".equals(userService.getLoginUserInfo().getUser().getScreenName()));

        // A different cookie shows that the login response's session replaced the old one.
        assertNotEquals(zhousCookie, httpHelper.getCookie());
        // A second HttpHelper built from the same preferences stands for the app after a restart.
        // It must read back the same cookie, and a request made with that cookie must reach the
        // new account's details.
        HttpHelper afterRestart = new HttpHelper(app.app(), app.get(com.qualeto.model.service.JacksonMapper.class),
                app.get(com.qualeto.android.model.helper.NetworkHelper.class), app.get(PreferencesHelper.class));
        assertEquals(httpHelper.getCookie(), afterRestart.getCookie());
        assertEquals("lin@example.com", afterRestart.get("user/detail", new HashMap<String, Object>()).get("email").getTextValue());
    }

    /**
     * Logging out forgets the user and authenticates the device again as a visitor's, brings the
     * main screen back, and stops the push service that listened for the user.
     */
    @Test
    public void aUserLogsOutFromHisAccountScreenAndThePushServiceStops() throws Exception {
        app.login("lin@example.com");
        MainActivity main = MainScreens.openPastTheCover(app).get();
        // A one-element array lets the lambda store the intent it finds while it polls.
        Intent[] pushStart = new Intent[1];
        app.waitUntil("the main screen starts the push service",
                () -> (pushStart[0] = MainScreens.startedService(app, PushService.class)) != null);
        // The service is created and given its first start command with start id 1. The logout
        // intent is later fed as id 2.
        ServiceController<PushService> push = Robolectric.buildService(PushService.class, pushStart[0]).create()
                .startCommand(0, 1);
        // The broker holding the topic of user u1 confirms the service subscribed before the
        // logout.
        app.waitUntil("the push service listens for lin", () -> app.server().pushTopics().contains(PushPaths.userTopic("u1")));
        String linsCookie = app.get(HttpHelper.class).getCookie();

        AccountSettingActivity screen = Robolectric.buildActivity(AccountSettingActivity.class,
                Utils.createIntent(main, R.string.uri_account_setting_component, null)).setup().get();
        app.tap(screen, screen.getString(R.string.account_logout));
        // Logout goes through a confirmation dialog, and the confirm button is tapped on the
        // latest dialog.
        app.tap(ShadowDialog.getLatestDialog(), screen.getString(R.string.confirm));
        app.waitUntil("the main screen is opened again", () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The flags must equal FLAG_ACTIVITY_CLEAR_TOP exactly, so any added flag fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
        UserService userService = app.get(UserService.class);
        assertFalse(userService.isLoggedIn());
        // isLoggedIn false together with checkAuthentication true is the state after logout. The
        // cookie differing from the one captured before shows that a new session was taken.
        assertTrue(userService.checkAuthentication());
        assertNotEquals(linsCookie, app.get(HttpHelper.class).getCookie());

        // Logout starts the push service again with a new intent. Feeding that intent as command 2
        // lets the service leave the broker, after which no topics remain and the service has
        // stopped itself.
        push.withIntent(MainScreens.startedService(app, PushService.class)).startCommand(0, 2);
        app.waitUntil("the broker loses the app", () -> app.server().pushTopics().isEmpty());
        assertTrue(shadowOf(push.get()).isStoppedBySelf());
    }

    /**
     * Waits until the latest toast carries exactly this text, then resets ShadowToast so a repeat
     * of the same message must come from a new toast.
     */
    private void expectToast(String text) throws InterruptedException {
        app.waitUntil("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }
}
