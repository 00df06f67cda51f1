package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.view.ProgressingDialog;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the details of a user (GET user/info {screenName} → "userDetailInfo"; without a screen
 * name, those of the login user). The login user's details are kept in a private file, which a
 * load without forceUpdate answers from; another user's details always come from the server.
 * Each execute runs on its own, so one instance serves a screen's repeated loads.
 */
public class LoadUserDetailInfoTask {
    /**
     * The private file of the login user's details; a logout deletes it.
     */
    static final String LOGIN_USER_DETAIL_FILENAME = "login_user_detail_info";

    /**
     * What a screen does with the loaded details.
     */
    public abstract static class LoadCallback {
        protected abstract void onSuccess(Context context, UserDetailInfo userDetailInfo);

        /**
         * Runs after success and after failure.
         */
        protected void onFinally() {
        }
    }

    private final HttpHelper httpHelper;
    private final FileHelper fileHelper;
    private final JacksonMapper jacksonMapper;
    private final UserService userService;

    @Inject
    public LoadUserDetailInfoTask(HttpHelper httpHelper, FileHelper fileHelper, JacksonMapper jacksonMapper,
            UserService userService) {
        this.httpHelper = httpHelper;
        this.fileHelper = fileHelper;
        this.jacksonMapper = jacksonMapper;
        this.userService = userService;
    }

    /**
     * The login user's details, with a progress dialog while they come from the server.
     */
    public void execute(Context context, boolean forceUpdate, LoadCallback callback) {
        execute(context, forceUpdate, callback, true);
    }

    public void execute(Context context, boolean forceUpdate, LoadCallback callback, boolean showProgress) {
        execute(context, null, forceUpdate, callback, showProgress);
    }

    /**
     * The details of the user with this screen name (null: the login user).
     */
    public void execute(Context context, String screenName, boolean forceUpdate, LoadCallback callback,
            boolean showProgress) {
        boolean loginUser = screenName == null || isLoginUser(screenName);
        boolean fromCache = loginUser && !forceUpdate
                && fileHelper.getFileLastModifiedTime(LOGIN_USER_DETAIL_FILENAME, true) != null;
        new LoadTask(context, screenName, loginUser, fromCache, callback, showProgress && !fromCache).execute();
    }

    private boolean isLoginUser(String screenName) {
        UserService.LoginUserInfo loginUserInfo = userService.getLoginUserInfo();
        return loginUserInfo != null && screenName.equals(loginUserInfo.getUser().getScreenName());
    }

    private class LoadTask extends QualetoAsyncTask<UserDetailInfo> {
        private final String screenName;
        private final boolean loginUser;
        private final boolean fromCache;
        private final LoadCallback callback;
        private final boolean showProgress;
        private ProgressingDialog progressDialog;

        LoadTask(Context context, String screenName, boolean loginUser, boolean fromCache, LoadCallback callback,
                boolean showProgress) {
            super(context);
            this.screenName = screenName;
            this.loginUser = loginUser;
            this.fromCache = fromCache;
            this.callback = callback;
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute() throws Exception {
            if (showProgress) {
                progressDialog = new ProgressingDialog(context);
                progressDialog.show();
            }
        }

        @Override
        public UserDetailInfo call() throws Exception {
            UserDetailInfo userDetailInfo = null;
            if (fromCache) {
                try {
                    userDetailInfo = fileHelper.read(LOGIN_USER_DETAIL_FILENAME, UserDetailInfo.class);
                } catch (JacksonMapper.JacksonException e) {
                    logger.w("The login user's details cache is broken.", e);
                }
            }
            if (userDetailInfo == null) {
                Map<String, Object> httpParams = new HashMap<String, Object>();
                httpParams.put("screenName", screenName);
                userDetailInfo = jacksonMapper.fromJson(httpHelper.get("user/info", httpParams),
                        UserDetailInfo.class, "userDetailInfo");
                if (loginUser) {
                    fileHelper.write(userDetailInfo, LOGIN_USER_DETAIL_FILENAME, true);
                    // The stored login user follows his latest name and avatar.
                    if (userService.isLoggedIn()) {
                        userService.updateUser(userDetailInfo.getUser());
                    }
                }
            }
            return userDetailInfo;
        }

        @Override
        protected void onSuccess(UserDetailInfo userDetailInfo) throws Exception {
            callback.onSuccess(context, userDetailInfo);
        }

        @Override
        protected void onFinally() throws RuntimeException {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            callback.onFinally();
        }
    }
}
