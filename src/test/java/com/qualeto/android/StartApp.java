package com.qualeto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.controller.activity.CoverActivity;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.testing.AppHarness;
import com.qualeto.stub.server.Store;
import com.qualeto.model.domain.mobile.MobileSubscription;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README "Start"): the stub server runs, the app boots from the manifest's launcher
 * activity with the manifest's Application, passes the cover, and its main screen is drawn to
 * target/start/main-screen.png, with the texts on it printed. As a test: a new device
 * authenticates on the cover, and the main screen lists the server's channels in its left menu and
 * shows the articles of the first one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void passesTheCoverToTheMainScreen() throws Exception {
        decodeOnceOnThisThread();
        Intent launch = app.app().getPackageManager().getLaunchIntentForPackage(app.app().getPackageName());
        Activity launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // A device that never authenticated: the launcher screen leaves it to the cover.
        CoverActivity cover = app.next(launcher, CoverActivity.class);
        app.waitUntil("the cover passes", cover::isFinishing);
        MainActivity main = app.next(cover, MainActivity.class);

        Store.Session visitor = app.store().session(app.sessionToken());
        List<MobileSubscription> channels = app.store().subscriptions(visitor.token);
        ListView channelList = (ListView) main.findViewById(R.id.channel_list);
        ListView articleList = (ListView) main.findViewById(R.id.reader_list);
        app.waitUntil("the first channel's articles show",
                () -> channelList.getCount() == channels.size() && articleList.getCount() > 2);
        for (int i = 0; i < channels.size(); i++) {
            assertEquals(channels.get(i).getName(), app.text(channelList.getChildAt(i), R.id.title));
        }
        assertEquals(channels.get(0).getName(), ((TextView) main.findViewById(R.id.top_bar_title)).getText().toString());
        assertEquals(app.store().articles(channels.get(0).getId()).get(0).title, app.text(articleList.getChildAt(1), R.id.title));

        View screen = main.getWindow().getDecorView();
        File picture = new File("target/start/main-screen.png");
        picture.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<String>();
        collectTexts(screen, texts);
        assertTrue(texts.contains(channels.get(0).getName()));
        System.out.println("The main screen (" + picture.getAbsolutePath() + ") shows:");
        for (String text : texts) {
            System.out.println("  " + text);
        }
    }

    /**
     * AQuery decodes the images it fetches with BitmapFactory.decodeFileDescriptor on several
     * threads of its own. The first such decode sets up the native graphics' JNI class references,
     * and two threads doing it at once aborted the JVM ("Class not found: java/nio/FloatBuffer") or
     * hung it; one decode here, before the app starts, sets them up on this thread alone.
     */
    private static void decodeOnceOnThisThread() throws Exception {
        File png = File.createTempFile("start", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (FileInputStream in = new FileInputStream(png)) {
            BitmapFactory.decodeFileDescriptor(in.getFD());
        }
        png.delete();
    }

    /**
     * The texts of the text views that show on the screen, top to bottom as the views nest.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
