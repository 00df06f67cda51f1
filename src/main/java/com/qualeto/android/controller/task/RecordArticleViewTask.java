package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.HttpHelper;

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
        Map<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("id", itemId);
        httpParams.put("action", "VIEWED");
        httpHelper.postNoResponse("record", httpParams);
        return null;
    }

    public void execute(String itemId) {
        this.itemId = itemId;
        this.execute();
    }
}
