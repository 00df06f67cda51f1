package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.HttpHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Records a VIEWED action for the article being read. The article screen runs it only when
 * online; offline views are kept in a file and sent later. Results go to the parent's default
 * handling; nothing is shown here.
 */
public class RecordArticleViewTask extends QualetoAsyncTask<Void> {

    @Inject
    private HttpHelper httpHelper;

    private String itemId;

    @Inject
    public RecordArticleViewTask(Context context) {
        super(context);
    }

    @Override
    public Void call() throws Exception {
        record(httpHelper, itemId);
        return null;
    }

    /**
     * Sends the view of the article as a record (POST record {id, action=VIEWED}).
     */
    static void record(HttpHelper httpHelper, String itemId) throws IOException {
        Map<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("id", itemId);
        httpParams.put("action", "VIEWED");
        httpHelper.postNoResponse("record", httpParams);
    }

    public void execute(String itemId) {
        this.itemId = itemId;
        this.execute();
    }
}
