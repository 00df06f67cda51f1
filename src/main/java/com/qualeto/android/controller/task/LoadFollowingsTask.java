package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

/**
 * Loads all the users the login user follows. preprocess runs on them in the background, and
 * what it returns reaches onData on the UI thread.
 */
public abstract class LoadFollowingsTask extends QualetoAsyncTask<List<MobileUser>> {

    @Inject
    private HttpHelper httpHelper;

    public LoadFollowingsTask(Context context) {
        super(context);
    }

    @Override
    public List<MobileUser> call() throws Exception {
        List<MobileUser> followings = httpHelper.get("user/followings", Collections.emptyMap(),
                new TypeReference<ArrayList<MobileUser>>() {
                }, "followings");
        return preprocess(followings);
    }

    /**
     * Runs in the background before onData; the default keeps the list as it is.
     */
    protected List<MobileUser> preprocess(List<MobileUser> data) {
        return data;
    }

    @Override
    protected void onSuccess(List<MobileUser> users) throws Exception {
        onData(users);
    }

    protected abstract void onData(List<MobileUser> users);
}
