package com.qualeto.android.controller.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.qualeto.android.R;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.helper.ActionRecord;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.testing.AppHarness;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Drives the article screen as a user and its page do. Under Robolectric the WebView runs no
 * JavaScript: the page's javascript: calls are recorded (RecordingWebView, which the tests name in
 * their @Config), and what article.html sends back is handed to the page's WebViewClient.
 */
final class ArticleScreens {

    /**
     * Keeps every address a WebView is told to load, in order.
     */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> urls = new ArrayList<String>();

        @Override
        @Implementation
        protected void loadUrl(String url) {
            urls.add(url);
            super.loadUrl(url);
        }
    }

    private final AppHarness app;

    /**
     * A user who has seen the article screen's tips and fling prompts before.
     */
    ArticleScreens(AppHarness app) {
        this.app = app;
        ActionRecord actionRecord = ActionRecord.getInstance(app.get(PreferencesHelper.class), app.app());
        for (int prompt : new int[] {R.id.show_like_article_prompt, R.id.show_article_fling_left_prompt,
                R.id.show_article_fling_right_prompt}) {
            actionRecord.abolishAction(prompt);
        }
    }

    /**
     * The article screen as the list opens it (MainActivity.viewFullArticle), from the read-later
     * channel or another one; its page has loaded the template.
     */
    ArticleActivity open(String itemId, boolean fromReadLater) {
        RecordingWebView.urls.clear();
        Intent intent = ArticleActivity.createDefaultIntent(app.app(),
                new ArticleInfo(itemId, app.store().article(itemId).title));
        intent.putExtra("index", 3);
        if (fromReadLater) {
            intent.putExtra("isFromCollectionPage", true);
            intent.putExtra("fn", "待读");
        }
        ArticleActivity screen = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
        WebView webView = webView(screen);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/article.html");
        return screen;
    }

    /**
     * Opens the article and waits until the page shows its content and its info.
     */
    ArticleActivity read(String itemId, boolean fromReadLater) throws Exception {
        ArticleActivity screen = open(itemId, fromReadLater);
        waitForCall("setContent");
        waitForCall("setArticleInfo");
        answer(screen, "setContentFinish", new JSONObject());
        return screen;
    }

    static WebView webView(ArticleActivity screen) {
        return (WebView) screen.articlePage.findViewById(R.id.web_view);
    }

    /**
     * The first call of the page's function, once made.
     */
    String waitForCall(String function) throws InterruptedException {
        final String prefix = "javascript:" + function + "(";
        app.waitUntil("the page is called " + function, () -> call(prefix) != null);
        return call(prefix);
    }

    /**
     * The last call of the page's function, or null.
     */
    static String call(String prefix) {
        String found = null;
        for (String url : new ArrayList<String>(RecordingWebView.urls)) {
            if (url.startsWith(prefix)) {
                found = url;
            }
        }
        return found;
    }

    /**
     * What article.html sends when the user does something on it.
     */
    static void answer(ArticleActivity screen, String action, JSONObject args) throws Exception {
        JSONObject info = new JSONObject().put("action", action).put("args", args);
        WebView webView = webView(screen);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "qualeto://hybrid?info=" + URLEncoder.encode(info.toString(), "UTF-8"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps an item of the top bar's "more" menu.
     */
    void tapMore(ArticleActivity screen, String item) {
        screen.findViewById(R.id.more).performClick();
        View menu = shadowOf(app.app()).getLatestPopupWindow().getContentView();
        app.tap(menu, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pressBack(ArticleActivity screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
