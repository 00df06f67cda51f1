/*
 * Fetches user/detail and merges its loginUser and email fields with the helper's current cookie
 * and the device id into a LoginUserInfo, which UserService then stores. Only after that update
 * succeeds does onSuccess remove temporary activities through ActivityService.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.UserService;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.service.JacksonMapper;

import java.util.Collections;

import org.codehaus.jackson.JsonNode;

public class GetUserInfoTask extends QualetoAsyncTask<Void> {

    @Inject
    private JacksonMapper jacksonMapper;

    @Inject
    private HttpHelper httpHelper;

    @Inject
    private ActivityService activityService;

    @Inject
    private UserService userService;

    public GetUserInfoTask(Context context) {
        super(context);
    }

    @Override
    public Void call() throws Exception {
        JsonNode rootNode = httpHelper.get("user/detail", Collections.emptyMap());
        UserService.LoginUserInfo loginUserInfo = new UserService.LoginUserInfo(jacksonMapper.fromJson(rootNode,
                MobileUser.class, "loginUser"), jacksonMapper.fromJson(rootNode, String.class, "email"),
                httpHelper.getCookie(), userService.getDeviceId());
        userService.updateUserInfo(loginUserInfo);
        return null;
    }

    @Override
    protected void onSuccess(Void t) throws Exception {
        activityService.removeTemporaryActivities();
    }
}
