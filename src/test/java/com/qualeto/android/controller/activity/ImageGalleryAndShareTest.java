/*
 * Tests an article's images and sharing through the ArticleScreens helpers, with WebView replaced
 * by the RecordingWebView shadow, so the JavaScript that the app sends can be looked up and page
 * bridge calls answered. The gallery test reads an article and waits for both image-replacement
 * scripts. It then asks for the gallery, moves between the images, saves one and shares it. Other
 * tests share an article through the dialog, or play another app that sends a link with
 * ACTION_SEND, through the private share helper. Without a session, that link goes through the
 * sign-up guide and the email login before it is liked.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.controller.task.ShareFromAppTask;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.testing.AppHarness;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * An article's images in the gallery and sharing: the share dialog, and the app as
 * the target of a link shared from another app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ArticleScreens.RecordingWebView.class)
public class ImageGalleryAndShareTest {
    @Rule
    public final AppHarness app = new AppHarness();

    /**
     * Rebuilt before each test around that test's own harness.
     */
    private ArticleScreens screens;

    @Before
    public void setUp() {
        screens = new ArticleScreens(app);
    }

    @Test
    public void swipesSavesAndSharesTheImagesOfAnArticle() throws Exception {
        app.login("lin@example.com");
        // Marks external storage as mounted, the state the image save below runs under.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ArticleActivity article = screens.read("a3", false);
        // The images are downloaded and the page shows them from their files.
        app.waitUntil("the images show", () -> ArticleScreens.call("javascript:replaceImageSrc(\"i-a3-1\"") != null
                && ArticleScreens.call("javascript:replaceImageSrc(\"i-a3-2\"") != null);

        // Answers the page's showImageInGallery bridge call for the second image, as the page does
        // when that image is tapped.
        ArticleScreens.answer(article, "showImageInGallery", new JSONObject().put("imageId", "i-a3-2"));
        // Polled because the gallery is started for a result only after the bridge call is
        // handled.
        app.waitUntil("the gallery opens", () -> shadowOf(article).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(article).getNextStartedActivityForResult().intent;
        // Built from the captured intent, so the gallery opens on the image it names: i-a3-2 of
        // two images gives 2/2.
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, intent).setup().get();
        TextView index = (TextView) gallery.findViewById(R.id.index);
        // The index shows position plus one over the count; paging to item 0 updates it straight
        // away to 1/2.
        assertEquals("2/2", index.getText().toString());
        ((ViewPager) gallery.findViewById(R.id.view_pager)).setCurrentItem(0);
        assertEquals("1/2", index.getText().toString());

        gallery.findViewById(R.id.download).performClick();
        // Named after the article (the type of the image decides the extension).
        File pictures = FileHelper.getOutputMediaDirectory();
        // The saved file must be the only entry in the pictures directory, so the check relies on
        // the directory being empty when the test starts.
        app.waitUntil("the image is saved", () -> pictures.list().length == 1
                && pictures.list()[0].startsWith("城市自动驾驶公交开始试运营."));
        app.waitUntil("the user is told", () -> "已保存".equals(ShadowToast.getTextOfLatestToast()));

        gallery.findViewById(R.id.share).performClick();
        // Idling the main looper lets the share dialog show before its option is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        app.tap(ShadowDialog.getLatestDialog(), "更多");
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT; its text begins with the
        // bracketed title and ends with the stub server's address, then item/ and the id.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("【城市自动驾驶公交开始试运营】") && text.endsWith(app.server().address() + "item/a3"));
    }

    @Test
    public void sharesAnArticleToWeiboThroughTheShareDialog() throws Exception {
        app.login("lin@example.com");
        ArticleActivity article = screens.read("a1", false);
        screens.tapMore(article, "分享");
        // Picking that target opens the comment screen for the same item, with the item's id in
        // the itemId extra.
        app.tap(ShadowDialog.getLatestDialog(), "新浪微博");
        Intent comment = shadowOf(article).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), comment.getComponent().getClassName());
        assertEquals("a1", comment.getStringExtra("itemId"));
    }

    @Test
    public void likesOrCollectsALinkSharedFromAnotherApp() throws Exception {
        app.login("lin@example.com");
        String url = "http://news.example.com/2024/ev.html";
        share(url, "喜欢这篇文章");
        // The store creates an article for the shared url; the wait checks that it exists before
        // hasRecord uses its id.
        app.waitUntil("the link is liked", () -> app.store().linkArticle(url) != null
                && app.store().hasRecord("u1", app.store().linkArticle(url).id, "LIKED"));

        share(url, "收藏这篇文章");
        // Collecting files the link's article in u1's folder of that name.
        app.waitUntil("the link is collected",
                () -> app.store().folder("u1", "待读").itemIds.contains(app.store().linkArticle(url).id));
    }

    @Test
    public void showsTheSignUpGuideFirstWithoutASession() throws Exception {
        // No login here, so the like choice sends the user to the sign-up guide instead.
        ExternalShareActivity screen = share("http://news.example.com/2024/ev.html", "喜欢这篇文章");
        Intent guide = shadowOf(screen).getNextStartedActivity();
        assertEquals(AccountCreationActivity.class.getName(), guide.getComponent().getClassName());
        // shareType 0 goes with the like choice, and the link goes along as url.
        assertEquals(0, guide.getIntExtra("shareType", -1));
        assertEquals("http://news.example.com/2024/ev.html", guide.getStringExtra("url"));
        // The share screen finishes once it has handed off to the guide.
        assertTrue(screen.isFinishing());
    }

    /**
     * Without a session the link waits for the email login it asks for, past a refused password;
     * it is liked by the new user, also when its request goes out before the login task has ended.
     */
    @Test
    public void likesALinkSharedFromAnotherAppAfterTheEmailLoginItAskedFor() throws Exception {
        String url = "http://news.example.com/2024/ev.html";
        Intent toGuide = shadowOf(share(url, "喜欢这篇文章")).getNextStartedActivity();
        AccountCreationActivity guide = Robolectric.buildActivity(AccountCreationActivity.class, toGuide).setup().get();
        app.tap(guide, guide.getString(R.string.login_by_email));
        // app.next takes the activity that the guide started and builds it.
        LoginActivity login = app.next(guide, LoginActivity.class);
        ((EditText) login.findViewById(R.id.email)).setText("lin@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("wrong123");
        app.tap(login, login.getString(R.string.account_login));
        // The first attempt uses a wrong password; the wait checks the error toast, and the login
        // screen stays open for the second try.
        app.waitUntil("the password is refused",
                () -> login.getString(R.string.login_error).equals(ShadowToast.getTextOfLatestToast()));

        // The share's request goes out at once, before LoginTask.onFinally.
        login.accountHelper.setLoginCallback(() -> new ShareFromAppTask(login) {
            // This execute runs call() on the calling thread and passes any failure to
            // onException, so the share request goes out inside the login callback and not as a
            // background task.
            @Override
            public void execute() {
                try {
                    call();
                } catch (Exception e) {
                    onException(e);
                }
            }
        }.execute(0, "电动车的新电池", url));
        ((EditText) login.findViewById(R.id.password)).setText("lin12345");
        // The right password logs in and fires the callback set above.
        app.tap(login, login.getString(R.string.account_login));
        // A successful login closes both the login screen and the guide that opened it.
        app.waitUntil("the login and the guide close", () -> login.isFinishing() && guide.isFinishing());
        app.waitUntil("lin likes the link", () -> app.store().linkArticle(url) != null
                && app.store().hasRecord("u1", app.store().linkArticle(url).id, "LIKED"));
    }

    /**
     * Another app sends a page (its title and a text with its address) to this app; the user
     * picks what to do with it.
     */
    private ExternalShareActivity share(String url, String choice) {
        // Built like a share from another app: plain text, the page title as subject, and the
        // address at the end of a short text.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "电动车的新电池")
                .putExtra(Intent.EXTRA_TEXT, "推荐一篇文章 " + url);
        // Checks that the manifest resolves this intent to ExternalShareActivity, as it would for
        // another app's share.
        assertEquals(ExternalShareActivity.class.getName(), app.app().getPackageManager()
                .resolveActivity(send, 0).activityInfo.name);
        ExternalShareActivity screen = Robolectric.buildActivity(ExternalShareActivity.class, send).setup().get();
        app.tap(ShadowDialog.getLatestDialog(), choice);
        // Idling runs the work that the chosen option posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }
}
