/*
 * Fetches the comment-sync setting as the Boolean syncComment field of a GET to
 * setting/sync/comment, sent without parameters; the class is abstract, so only subclasses run it.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.HttpHelper;

import java.util.Collections;

public abstract class LoadCommentSyncSettingTask extends QualetoAsyncTask<Boolean> {


    @Inject
    private HttpHelper httpHelper;

    public LoadCommentSyncSettingTask(Context context) {
        super(context);
    }

    @Override
    public Boolean call() throws Exception {
        return httpHelper.get("setting/sync/comment", Collections.<String, Object> emptyMap(), Boolean.class, "syncComment");
    }
}
