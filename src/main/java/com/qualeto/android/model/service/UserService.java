package com.qualeto.android.model.service;

import android.app.Application;
import android.content.res.TypedArray;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The login state, kept in the preferences: the logged-in user (LoginUserInfo), the device's own
 * identity (AppUserInfo), and whether the server has stopped accepting the login. The device is
 * authenticated while HttpHelper holds a session cookie.
 */
@Singleton
public class UserService {
    private static final String LOGIN_USER_INFO_KEY = "loginUserInfo";
    private static final String APP_USER_INFO_KEY = "appUserInfo";
    private static final String USER_INFO_INVALID_KEY = "userInfoInvalid";

    /**
     * The logged-in user, the email it logged in with (null for a user from Sina or QQ), its
     * session cookie and the device id.
     */
    public static class LoginUserInfo {
        private MobileUser user;
        private String email;
        private String cookie;
        private String deviceId;

        LoginUserInfo() {
        }

        public LoginUserInfo(MobileUser user, String email, String cookie, String deviceId) {
            this.user = user;
            this.email = email;
            this.cookie = cookie;
            this.deviceId = deviceId;
        }

        public MobileUser getUser() {
            return user;
        }

        public void setUser(MobileUser user) {
            this.user = user;
        }

        public String getEmail() {
            return email;
        }

        public void setCookie(String cookie) {
            this.cookie = cookie;
        }

        /**
         * A user who signed in through another site has no email here.
         */
        public boolean isForeignUser() {
            return email == null;
        }
    }

    /**
     * The identity of this installation, made once and kept across logouts.
     */
    public static class AppUserInfo {
        private String identifier;

        AppUserInfo() {
        }

        AppUserInfo(String identifier) {
            this.identifier = identifier;
        }

        public String getIdentifier() {
            return identifier;
        }
    }

    private final Application application;
    private final PreferencesHelper prefHelper;
    private final HttpHelper httpHelper;

    @Inject
    public UserService(Application application, PreferencesHelper prefHelper, HttpHelper httpHelper) {
        this.application = application;
        this.prefHelper = prefHelper;
        this.httpHelper = httpHelper;
    }

    public boolean isLoggedIn() {
        return getLoginUserInfo() != null;
    }

    public LoginUserInfo getLoginUserInfo() {
        return prefHelper.get(LoginUserInfo.class, LOGIN_USER_INFO_KEY, null);
    }

    /**
     * Whether this device holds a session with the server, as a visitor or as a user.
     */
    public boolean checkAuthentication() {
        return httpHelper.getCookie() != null;
    }

    public String getDeviceId() {
        return getAppUserInfo().getIdentifier();
    }

    public synchronized AppUserInfo getAppUserInfo() {
        AppUserInfo info = prefHelper.get(AppUserInfo.class, APP_USER_INFO_KEY, null);
        if (info == null) {
            info = new AppUserInfo(UUID.randomUUID().toString());
            prefHelper.save(info, APP_USER_INFO_KEY);
        }
        return info;
    }

    /**
     * Stores a (new) login. Its cookie becomes the session's, and the login counts as valid again.
     */
    public void updateUserInfo(LoginUserInfo loginUserInfo) {
        if (loginUserInfo.cookie != null) {
            httpHelper.setCookie(loginUserInfo.cookie);
        }
        prefHelper.save(loginUserInfo, LOGIN_USER_INFO_KEY);
        prefHelper.remove(USER_INFO_INVALID_KEY);
    }

    public void updateUser(MobileUser user) {
        LoginUserInfo loginUserInfo = getLoginUserInfo();
        loginUserInfo.setUser(user);
        prefHelper.save(loginUserInfo, LOGIN_USER_INFO_KEY);
    }

    /**
     * The server no longer accepts the login; it is cleaned when the main screen closes.
     */
    public void markUserInfoInvalid() {
        prefHelper.save(Boolean.TRUE, USER_INFO_INVALID_KEY);
    }

    public boolean isUserInfoInvalid() {
        return prefHelper.get(Boolean.class, USER_INFO_INVALID_KEY, Boolean.FALSE);
    }

    /**
     * Ends the session and forgets the user: every preference and cache file goes except those
     * that R.array.extra_undeletable_preference_keys and extra_undeletable_filenames name.
     */
    public void logoutAndClean() {
        prefHelper.remove(undeletablePreferenceKeys());
        httpHelper.setCookie(null);
        List<String> keptFiles = Arrays.asList(application.getResources().getStringArray(R.array.extra_undeletable_filenames));
        FileHelper.deleteFiles(application.getFilesDir(), keptFiles);
        FileHelper.deleteFiles(FileHelper.getStorageDirectory(application), keptFiles);
    }

    /**
     * An item of the array is a preference key, or an @id whose decimal value is the key.
     */
    private List<String> undeletablePreferenceKeys() {
        TypedArray array = application.getResources().obtainTypedArray(R.array.extra_undeletable_preference_keys);
        try {
            List<String> keys = new ArrayList<String>();
            for (int i = 0; i < array.length(); i++) {
                int id = array.getResourceId(i, 0);
                keys.add(id != 0 ? String.valueOf(id) : array.getString(i));
            }
            return keys;
        } finally {
            array.recycle();
        }
    }
}
