/*
 * Drives the account screens against the server's store through AppHarness: renaming, editing the
 * profile text, and replacing the avatar from the gallery or the camera. Each test logs the same
 * user in, acts by taps and by results handed in through Robolectric's shadows, and polls until
 * the asynchronous save lands. It then checks the store and, where shown, the login user cached by
 * UserService.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.qualeto.android.R;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.testing.AppHarness;
import com.qualeto.android.util.Utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/**
 * The avatar, the screen name and the profile text, changed from the account screen's rows.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {
    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void aUserChangesHisScreenNameAndHisProfileText() throws Exception {
        // The account screens act on the logged-in user, so the login comes before any screen is
        // built.
        app.login("lin@example.com");
        UserService userService = app.get(UserService.class);

        ScreenNameSettingActivity name = Robolectric.buildActivity(ScreenNameSettingActivity.class,
                Utils.createIntent(app.app(), R.string.uri_screenname_setting_component, null)).setup().get();
        EditText nameBox = name.findViewById(R.id.edit_box);
        // The box opens filled with the login user's current screen name.
        assertEquals("林小夕", nameBox.getText().toString());
        // The store already has this name, so the save is refused with the taken-name toast and
        // the screen stays open.
        nameBox.setText("周一白");
        app.tap(name, name.getString(R.string.account_save));
        app.waitUntil("a taken name is refused", () -> "该昵称已被使用".equals(ShadowToast.getTextOfLatestToast()));
        nameBox.setText("林夕");
        app.tap(name, name.getString(R.string.account_save));
        // A saved name finishes the screen with RESULT_OK, after which the cached user and the
        // store must both hold it.
        app.waitUntil("the name is saved", name::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(name).getResultCode());
        assertEquals("林夕", userService.getLoginUserInfo().getUser().getScreenName());
        assertEquals("林夕", app.store().userByEmail("lin@example.com").user.getScreenName());

        ProfileSettingActivity profile = Robolectric.buildActivity(ProfileSettingActivity.class,
                Utils.createIntent(app.app(), R.string.uri_profile_setting_component, null)).setup().get();
        EditText profileBox = profile.findViewById(R.id.edit_box);
        // A string of 101 NUL characters, each one replaced, gives 101 copies of one character, a
        // text too long to save.
        profileBox.setText(new String(new char[101]).replace('\0', '书'));
        app.tap(profile, profile.getString(R.string.account_save));
        // Checked right after the tap, with no waiting, so the length is refused on the tap
        // itself.
        assertEquals(profile.getString(R.string.toast_profile_beyong_words), ShadowToast.getTextOfLatestToast());
        profileBox.setText("读书，也看新闻");
        app.tap(profile, profile.getString(R.string.account_save));
        app.waitUntil("the profile is saved", profile::isFinishing);
        assertEquals("读书，也看新闻", userService.getLoginUserInfo().getUser().getDescription());
        assertEquals("读书，也看新闻", app.store().userByEmail("lin@example.com").user.getDescription());
    }

    /**
     * The gallery gives back the picked image's content address; the screen crops the image to a
     * 120 pixel square and uploads it, and the profile that opened the screen reloads the user.
     */
    @Test
    public void aUserPicksHisNewAvatarFromTheGalleryAndHisProfileReloadsIt() throws Exception {
        app.login("lin@example.com");
        // The profile is opened by the login user's screen name, so its button leads to his
        // account settings.
        UserActivity profile = Robolectric.buildActivity(UserActivity.class, new Intent(app.app(), UserActivity.class)
                .putExtras(BaseUserActivity.createBundle("林小夕"))).setup().get();
        // Waiting for the profile text makes sure the user is loaded before the button is pressed.
        app.waitUntil("lin's details show", () -> app.shows(profile, "爱读书的人"));
        profile.findViewById(R.id.button).performClick();
        // Peeking leaves the request queued for app.next; its intent is kept to hand the account
        // screen's result back to the profile at the end.
        ShadowActivity.IntentForResult accountStart = shadowOf(profile).peekNextStartedActivityForResult();
        AccountSettingActivity screen = app.next(profile, AccountSettingActivity.class);

        app.tap(screen, screen.getString(R.string.account_avatar));
        app.tapInWindow("从相册选择");
        File photo = new File(app.app().getCacheDir(), "photo.png");
        // A 160 by 120 picture: the square crop expected below comes out 120 by 120.
        ImageIO.write(new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB), "png", photo);
        // Registered under the "media" authority before the result arrives, so the screen's lookup
        // of the returned address reaches Gallery.
        ShadowContentResolver.registerProviderInternal("media", new Gallery(photo));
        // Hands the picked image to the request the screen started; the trailing 7 is arbitrary,
        // as Gallery answers any query with the same file.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // RESULT_OK on the screen marks the finished upload; the store then names the new avatar
        // and holds its bytes.
        app.waitUntil("the avatar is uploaded", () -> shadowOf(screen).getResultCode() == Activity.RESULT_OK);
        String imageName = app.store().userByEmail("lin@example.com").user.getImageName();
        BufferedImage avatar = ImageIO.read(new ByteArrayInputStream(app.store().avatar(imageName)));
        assertEquals(120, avatar.getWidth());
        assertEquals(120, avatar.getHeight());

        screen.finish();
        // The account screen is closed by hand and its RESULT_OK given to the profile through the
        // kept request, as if it had returned.
        shadowOf(profile).receiveResult(accountStart.intent, Activity.RESULT_OK, null);
        UserService userService = app.get(UserService.class);
        // The reload is asynchronous; the cached login user must end with the image name the store
        // assigned.
        app.waitUntil("the profile shows the new avatar",
                () -> imageName.equals(userService.getLoginUserInfo().getUser().getImageName()));
    }

    @Test
    public void aPhotoTakenWhileTheSystemRecreatedTheScreenBecomesTheAvatar() throws Exception {
        app.login("lin@example.com");
        // Registers a camera activity for the capture action so that intent resolves in the test.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Camera";
        shadowOf(app.app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ActivityController<AccountSettingActivity> controller = Robolectric.buildActivity(AccountSettingActivity.class).setup();
        app.tap(controller.get(), controller.get().getString(R.string.account_avatar));
        app.tapInWindow("拍照");
        // The capture request holds the output address and the request code that the result must
        // match.
        ShadowActivity.IntentForResult capture = shadowOf(controller.get()).getNextStartedActivityForResult();

        AccountSettingActivity screen = controller.recreate().get(); // while the camera is in front
        // The photo is written where the capture intent asked, as a camera would; the result below
        // carries no data, so the screen must find the file from what it kept.
        File photo = new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        ImageIO.write(new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB), "png", photo);
        // Sent to the recreated instance, so the test passes only if the request code and output
        // address survived recreation.
        shadowOf(screen).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, null);
        app.waitUntil("the avatar is uploaded", () -> shadowOf(screen).getResultCode() == Activity.RESULT_OK);
        assertEquals(120, ImageIO.read(new ByteArrayInputStream(app.store().avatar(
                app.store().userByEmail("lin@example.com").user.getImageName()))).getWidth());
    }

    /**
     * The gallery's media store as the image picker answers for its image: the file in the DATA
     * column.
     */
    private static final class Gallery extends ContentProvider {
        private final File image;

        Gallery(File image) {
            this.image = image;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // MatrixCursor needs each row as wide as its columns, so this answers only a query
            // that asks for one column, filled with the file path.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {image.getPath()});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Every address is answered as a PNG.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }
    }
}
