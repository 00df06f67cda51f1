/*
 * Sends a page title and url to the server as either a like or a collection save, chosen by
 * shareType. A long sharing toast appears before the request. Afterwards a success or failure
 * toast picks its text with the same shareType test. The request uses postNoResponse, so no reply
 * is read and the task's value is always null.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.ContextToast;

import java.util.HashMap;
import java.util.Map;

public class ShareFromAppTask extends QualetoAsyncTask<Void> {
    @Inject
    private HttpHelper httpHelper;
    private int shareType;
    private String title;
    private String url;

    public ShareFromAppTask(Context context) {
        super(context);
    }

    @Override
    protected void onPreExecute() throws Exception {
        ContextToast.show(context, R.string.toast_sharing, Toast.LENGTH_LONG);
    }

    @Override
    public Void call() throws Exception {
        Map<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("title", title);
        httpParams.put("url", url);
        // shareType 0 posts to like; any other value, for example 1 or -1, posts to
        // collection/save.
        httpHelper.postNoResponse(shareType == 0 ? "like" : "collection/save", httpParams);
        return null;
    }

    @Override
    protected void onSuccess(Void t) throws Exception {
        ContextToast.show(context, shareType == 0 ? R.string.toast_share_by_like_successed : R.string.toast_share_by_collect_successed, Toast.LENGTH_SHORT);
    }

    @Override
    protected void processOwnException(Exception ex) throws RuntimeException {
        ContextToast.show(context, shareType == 0 ? R.string.toast_share_by_like_failed : R.string.toast_share_by_collect_failed, Toast.LENGTH_SHORT);
    }

    /**
     * shareType must be set here before execute, because onSuccess and processOwnException read it
     * again to match the endpoint that was used.
     */
    public void execute(int shareType, String title, String url) {
        this.shareType = shareType;
        this.title = title;
        this.url = url;
        execute();
    }
}
