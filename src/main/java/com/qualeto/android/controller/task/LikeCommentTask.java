/*
 * Likes a comment or cancels the like. execute stores the id and the current like flag, and call
 * posts to comment/cancelLike when the comment is already liked, or to comment/like otherwise. The
 * context is cleared after the base onFinally.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.HttpHelper;

import java.util.HashMap;
import java.util.Map;

public class LikeCommentTask extends QualetoAsyncTask<Void> {

    private String commentId;

    @Inject
    private HttpHelper httpHelper;

    private boolean isLikeByLoginUser;

    public LikeCommentTask(Context context) {
        super(context);
    }

    @Override
    public Void call() throws Exception {
        Map<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("id", commentId);
        // For example, a true flag sends the request to comment/cancelLike.
        httpHelper.post(this.isLikeByLoginUser ? "comment/cancelLike" : "comment/like", httpParams);
        return null;
    }

    public void execute(String commentId, boolean isLikeByLoginUser) {
        this.commentId = commentId;
        this.isLikeByLoginUser = isLikeByLoginUser;
        this.execute();
    }

    @Override
    protected void onFinally() throws RuntimeException {
        super.onFinally();
        this.context = null;
    }
}
