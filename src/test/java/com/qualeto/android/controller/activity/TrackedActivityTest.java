/*
 * Checks two behaviours of the activity bases FlingGestureRoboActivity and
 * TrackedRoboFragmentActivity through three small subclasses. A screen's theme follows the
 * current_theme preference, and ActivityService counts live screens and finishes those that report
 * themselves as authentication screens. Each subclass supplies only getNightTheme, and LoginScreen
 * also answers true to isAuthenticationActivity.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.qualeto.android.R;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.testing.AppHarness;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The bases of the app's screens: the theme from the current_theme preference, and the tracking
 * by ActivityService that a login and a theme change rely on. The screens here are small ones of
 * this test, on the real bases.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackedActivityTest {
    @Rule
    public final AppHarness app = new AppHarness();

    /**
     * Any style id serves as the night theme, because the tests only compare getThemeResId against
     * it.
     */
    private static final int NIGHT_THEME = R.style.SettingsActivityNight;

    public static class Screen extends FlingGestureRoboActivity {
        @Override
        protected int getNightTheme() {
            return NIGHT_THEME;
        }
    }

    public static class LoginScreen extends FlingGestureRoboActivity {
        @Override
        protected int getNightTheme() {
            return NIGHT_THEME;
        }

        @Override
        protected boolean isAuthenticationActivity() {
            return true;
        }
    }

    public static class FragmentScreen extends TrackedRoboFragmentActivity {
        @Override
        protected int getNightTheme() {
            return NIGHT_THEME;
        }
    }

    @Test
    public void aScreenTakesTheNightThemeWhenTheCurrentThemeIsNight() {
        Screen day = Robolectric.buildActivity(Screen.class).setup().get();
        assertEquals(ThemeMode.DAY, day.themeMode());
        assertNotEquals(NIGHT_THEME, day.getThemeResId());

        // Saving NIGHT under current_theme before the next builds makes screens on both bases take
        // the night theme. The day screen built earlier is not checked again.
        app.get(PreferencesHelper.class).save(ThemeMode.NIGHT, R.id.current_theme);
        Screen night = Robolectric.buildActivity(Screen.class).setup().get();
        FragmentScreen fragmentNight = Robolectric.buildActivity(FragmentScreen.class).setup().get();
        assertEquals(ThemeMode.NIGHT, night.themeMode());
        assertEquals(NIGHT_THEME, night.getThemeResId());
        assertEquals(ThemeMode.NIGHT, fragmentNight.themeMode());
        assertEquals(NIGHT_THEME, fragmentNight.getThemeResId());
    }

    @Test
    public void screensAreTrackedWhileTheyLiveAndALoginFinishesTheLoginScreens() {
        ActivityService activityService = app.get(ActivityService.class);
        ActivityController<Screen> screen = Robolectric.buildActivity(Screen.class).setup();
        ActivityController<LoginScreen> login = Robolectric.buildActivity(LoginScreen.class).setup();
        // Counts are kept per class, so the LoginScreen alive at the same time does not add to
        // Screen's count of 1.
        assertEquals(1, activityService.getCount(Screen.class));

        // removeTemporaryActivities finishes the screen whose isAuthenticationActivity returns
        // true and leaves the other running.
        activityService.removeTemporaryActivities();
        assertTrue(login.get().isFinishing());
        assertFalse(screen.get().isFinishing());

        // A finishing screen stops counting before its onDestroy (BaseArticleActivity counts there).
        screen.get().finish();
        // Only finish and pause are called here; stop and destroy never run before the count is
        // checked.
        screen.pause();
        assertEquals(0, activityService.getCount(Screen.class));
    }
}
