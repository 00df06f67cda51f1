/*
 * Exercises UserService's login lifecycle against the stub server through AppHarness, which logs a
 * seed user in as the login task does. logoutAndClean must drop the user's login, preferences and
 * caches while keeping the device id, the theme and the subscriptions file. A task refused after
 * the server forgets the session must mark the login invalid and open account creation. A task
 * that finds no network must only show the network-error toast.
 */
package com.qualeto.android.model.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.qualeto.android.R;
import com.qualeto.android.controller.task.GetUserInfoTask;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.testing.AppHarness;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserServiceTest {
    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void logoutForgetsTheUserAndItsCachesButKeepsTheDeviceAndItsSettings() throws Exception {
        UserService userService = app.get(UserService.class);
        PreferencesHelper prefHelper = app.get(PreferencesHelper.class);
        FileHelper fileHelper = app.get(FileHelper.class);
        // Read before the login, so that the assertion after logout shows the device id survives
        // the whole cycle.
        String deviceId = userService.getDeviceId();
        assertFalse(userService.isLoggedIn());

        app.login("lin@example.com");
        assertTrue(userService.isLoggedIn());
        assertTrue(userService.checkAuthentication());
        assertEquals("林小夕", userService.getLoginUserInfo().getUser().getScreenName());
        assertFalse(userService.getLoginUserInfo().isForeignUser());

        String subscriptionsFile = app.app().getString(R.string.path_my_subscriptions_filename);
        String channelCache = FileHelper.filePath("reader_modules", "新闻");
        // Each write below stands for one kind of data: the theme preference and the subscriptions
        // file must survive logout, while the user preference, the channel cache and the
        // collection folders must go. The cache is written with the same true flag that the check
        // after logout reads it with.
        prefHelper.save(ThemeMode.NIGHT, R.id.current_theme);
        prefHelper.save("lin's", "someUserData");
        fileHelper.write(Arrays.asList("s1"), subscriptionsFile);
        fileHelper.write("lin's", channelCache, true);
        fileHelper.write("lin's", "collection_folders");
        // Set invalid before logout, so that the later assertion shows logoutAndClean clears this
        // flag too.
        userService.markUserInfoInvalid();

        userService.logoutAndClean();

        assertFalse(userService.isLoggedIn());
        assertFalse(userService.checkAuthentication());
        assertFalse(userService.isUserInfoInvalid());
        assertEquals(deviceId, userService.getDeviceId());
        assertEquals(ThemeMode.NIGHT, prefHelper.get(ThemeMode.class, R.id.current_theme, ThemeMode.DAY));
        assertNull(prefHelper.get(String.class, "someUserData", null));
        // A non-null read means the subscriptions file is still there after logout.
        assertNotNull(fileHelper.read(subscriptionsFile, Object.class));
        assertNull(fileHelper.getFileLastModifiedTime(channelCache, true));
        assertNull(fileHelper.getFileLastModifiedTime("collection_folders", false));
    }

    @Test
    public void aTaskRefusedByTheServerMarksTheLoginInvalidAndAsksForALogin() throws Exception {
        UserService userService = app.get(UserService.class);
        app.login("lin@example.com");
        // The server forgets the session, as when it expires.
        app.server().reset();

        // The task runs on a background thread with a cookie that no longer names a server
        // session. waitUntil idles the main looper, so the task's handling of the refusal can run.
        new GetUserInfoTask(app.app()).execute();
        app.waitUntil("the login is marked invalid", userService::isUserInfoInvalid);
        // Besides the flag, the refusal starts AccountCreationActivity, read from the application
        // shadow's record of started activities.
        assertEquals("com.qualeto.android.controller.activity.AccountCreationActivity",
                shadowOf(app.app()).getNextStartedActivity().getComponent().getClassName());

        // Logging in again makes the login valid.
        app.login("lin@example.com");
        // updateUserInfo, reached through the harness login, clears the invalid flag.
        assertFalse(userService.isUserInfoInvalid());
    }

    @Test
    public void aTaskThatCannotReachTheServerSaysSo() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the task treats the server as unreachable.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        new GetUserInfoTask(app.app()).execute();
        app.waitUntil("a toast shows", () -> ShadowToast.getLatestToast() != null);
        assertEquals(app.app().getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        // Unlike a refusal, a network failure leaves the login valid.
        assertFalse(app.get(UserService.class).isUserInfoInvalid());
    }
}
