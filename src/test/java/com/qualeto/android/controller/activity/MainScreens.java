package com.qualeto.android.controller.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.qualeto.android.testing.AppHarness;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Opens the app as its launcher or a notification does, and finds the starts of services that it asks for.
 */
final class MainScreens {
    private MainScreens() {
    }

    /**
     * The main screen after the cover, for a new user: the launcher's main screen sends him to
     * the cover, which authenticates the device, checks for an update and opens the main screen.
     */
    static MainActivity openAsNewUser(AppHarness app) throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        CoverActivity cover = app.next(launcher, CoverActivity.class);
        return app.next(cover, MainActivity.class);
    }

    /**
     * The main screen as a notification opens it, past the cover.
     */
    static ActivityController<MainActivity> openPastTheCover(AppHarness app) {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(app.app(), MainActivity.class).putExtra("skipCover", true)).setup();
    }

    /**
     * The next start of the given service that the app asked for (Robolectric only records them),
     * or null; the starts of other services before it are passed over.
     */
    static Intent startedService(AppHarness app, Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(app.app()).getNextStartedService()) != null
                && !service.getName().equals(intent.getComponent().getClassName())) {
        }
        return intent;
    }
}
