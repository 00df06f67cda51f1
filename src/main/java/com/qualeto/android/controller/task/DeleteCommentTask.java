/*
 * Posts a comment id to comment/delete through the ProgressWithLoginAccessTask base, then shows a
 * success or failure message. Callers use execute(commentId), which sets the id before starting.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.HttpHelper;

import java.util.HashMap;
import java.util.Map;

public class DeleteCommentTask extends ProgressWithLoginAccessTask<Void> {

    private String commentId;

    @Inject
    private HttpHelper httpHelper;

    public DeleteCommentTask(Context context) {
        super(context);
    }

    @Override
    public Void call() throws Exception {
        Map<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("id", this.commentId);
        httpHelper.postNoResponse("comment/delete", httpParams);
        return null;
    }

    public void execute(String commentId) {
        this.commentId = commentId;
        this.execute();
    }

    @Override
    protected void onSuccess(Void t) throws Exception {
        contextToast.show(R.string.toast_delete_comment_successed, 0);
    }

    @Override
    protected void processOwnException(Exception e) throws RuntimeException {
        contextToast.show(R.string.toast_delete_comment_failed, 0);
    }

    @Override
    protected void onFinally() throws RuntimeException {
        super.onFinally();
        // Runs after the base onFinally so that it still sees the context. Afterwards this task
        // holds no reference to the caller, and any later code reading context gets null.
        this.context = null;
    }
}
