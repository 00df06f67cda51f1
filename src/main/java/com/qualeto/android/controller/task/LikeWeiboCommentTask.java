/*
 * Posts one comment id to comment/weibo/like in the background and leaves success and failure to
 * the base task. execute(commentId) sets the id before the task runs.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.HttpHelper;

import java.util.HashMap;
import java.util.Map;

public class LikeWeiboCommentTask extends QualetoAsyncTask<Void> {

    private String commentId;

    @Inject
    private HttpHelper httpHelper;

    public LikeWeiboCommentTask(Context context) {
        super(context);
    }

    @Override
    public Void call() throws Exception {
        Map<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("id", this.commentId);
        httpHelper.postNoResponse("comment/weibo/like", httpParams);
        return null;
    }

    public void execute(String commentId) {
        this.commentId = commentId;
        this.execute();
    }
}
