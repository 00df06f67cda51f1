package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.qualeto.android.R;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.testing.AppHarness;
import com.qualeto.android.util.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 14: the screen name and the profile text, changed from the account screen's rows.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {
    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void aUserChangesHisScreenNameAndHisProfileText() throws Exception {
        app.login("lin@example.com");
        UserService userService = app.get(UserService.class);

        ScreenNameSettingActivity name = Robolectric.buildActivity(ScreenNameSettingActivity.class,
                Utils.createIntent(app.app(), R.string.uri_screenname_setting_component, null)).setup().get();
        EditText nameBox = name.findViewById(R.id.edit_box);
        assertEquals("林小夕", nameBox.getText().toString());
        nameBox.setText("周一白");
        app.tap(name, name.getString(R.string.account_save));
        app.waitUntil("a taken name is refused", () -> "该昵称已被使用".equals(ShadowToast.getTextOfLatestToast()));
        nameBox.setText("林夕");
        app.tap(name, name.getString(R.string.account_save));
        app.waitUntil("the name is saved", name::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(name).getResultCode());
        assertEquals("林夕", userService.getLoginUserInfo().getUser().getScreenName());
        assertEquals("林夕", app.store().userByEmail("lin@example.com").user.getScreenName());

        ProfileSettingActivity profile = Robolectric.buildActivity(ProfileSettingActivity.class,
                Utils.createIntent(app.app(), R.string.uri_profile_setting_component, null)).setup().get();
        EditText profileBox = profile.findViewById(R.id.edit_box);
        profileBox.setText(new String(new char[101]).replace('\0', '书'));
        app.tap(profile, profile.getString(R.string.account_save));
        assertEquals(profile.getString(R.string.toast_profile_beyong_words), ShadowToast.getTextOfLatestToast());
        profileBox.setText("读书，也看新闻");
        app.tap(profile, profile.getString(R.string.account_save));
        app.waitUntil("the profile is saved", profile::isFinishing);
        assertEquals("读书，也看新闻", userService.getLoginUserInfo().getUser().getDescription());
        assertEquals("读书，也看新闻", app.store().userByEmail("lin@example.com").user.getDescription());
    }
}
