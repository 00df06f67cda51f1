package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.qualeto.android.R;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a user does on the Weibo's authorize page that a web sign-in or binding screen shows: the
 * page (served by the stub server) is read, and the link of his account is followed, which makes
 * the web view start loading the redirect that the screen intercepts.
 */
final class WeiboAuthorizePage {
    private WeiboAuthorizePage() {
    }

    static void signInAs(WebViewOAuthActivity screen, String weiboScreenName) throws Exception {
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
