package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.qualeto.android.R;
import com.qualeto.android.testing.AppHarness;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * What a user does on the Weibo's authorize page that a web sign-in or binding screen shows: the
 * page (served by the stub server) is read, and the link of his account is followed, which makes
 * the web view start loading the redirect that the screen intercepts.
 */
final class WeiboAuthorizePage {
    private WeiboAuthorizePage() {
    }

    /**
     * The intent of the next screen of this class that the app starts for a result, once it does
     * (those of other screens are passed over).
     */
    private static Intent nextStartedForResult(AppHarness app, Activity activity, Class<? extends Activity> screen)
            throws InterruptedException {
        Intent[] found = new Intent[1];
        app.waitUntil(screen.getSimpleName() + " is started", () -> {
            ShadowActivity.IntentForResult next;
            while (found[0] == null && (next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                if (next.intent.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = next.intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * The web screen of this class that the activity starts for a result, signed in on its page as
     * the Weibo account of this screen name, once it has ended; the caller hands its result back
     * (under the intent it was started with, its getIntent()).
     */
    static <T extends WebViewOAuthActivity> T signInOnTheWeb(AppHarness app, Activity from, Class<T> screen,
            String weiboScreenName) throws Exception {
        T web = Robolectric.buildActivity(screen, nextStartedForResult(app, from, screen)).setup().get();
        signInAs(web, weiboScreenName);
        app.waitUntil("the web sign-in ends", web::isFinishing);
        return web;
    }

    private static void signInAs(WebViewOAuthActivity screen, String weiboScreenName) throws Exception {
        WebView webView = screen.findViewById(R.id.web_view);
        String page;
        try (InputStream in = new URL(shadowOf(webView).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher link = Pattern.compile("<a href=\"([^\"]+)\">" + Pattern.quote(weiboScreenName) + "</a>").matcher(page);
        assertNotNull("The authorize page lists " + weiboScreenName, link.find() ? link : null);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, link.group(1), null);
    }
}
