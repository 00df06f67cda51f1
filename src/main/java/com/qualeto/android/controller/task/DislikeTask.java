/*
 * Records a DISLIKED action for one item by posting to record, with no success or failure handling
 * of its own. execute(itemId) stores the id before the task starts.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.HttpHelper;

import java.util.HashMap;
import java.util.Map;

public class DislikeTask extends QualetoAsyncTask<Void> {

    @Inject
    private HttpHelper httpHelper;

    private String itemId;

    public DislikeTask(Context context) {
        super(context);
    }

    @Override
    public Void call() throws Exception {
        Map<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("id", itemId);
        httpParams.put("action", "DISLIKED");
        // The value returned by post is discarded.
        httpHelper.post("record", httpParams);
        return null;
    }

    public void execute(String itemId) {
        this.itemId = itemId;
        this.execute();
    }
}
