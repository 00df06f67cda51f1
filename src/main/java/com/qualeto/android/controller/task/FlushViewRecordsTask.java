package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.util.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the views of articles read offline, which the article screen keeps in a file, as
 * records, one by one. What could not be sent stays in the file
 * for the next start.
 */
public class FlushViewRecordsTask extends QualetoAsyncTask<Void> {
    @Inject
    private HttpHelper httpHelper;
    @Inject
    private FileHelper fileHelper;
    @Inject
    private NetworkHelper networkHelper;

    public FlushViewRecordsTask(Context context) {
        super(context);
    }

    @Override
    public Void call() throws Exception {
        String missedRecordItemsFilename = context.getString(R.string.path_missed_record_items_filename);
        List<String> itemIds = fileHelper.read(missedRecordItemsFilename, Constants.TYPE_REF_LIST_STRING);
        if (itemIds == null || itemIds.isEmpty() || !networkHelper.isConnected()) {
            return null;
        }
        List<String> unsent = new ArrayList<String>(itemIds);
        try {
            for (String itemId : itemIds) {
                RecordArticleViewTask.record(httpHelper, itemId);
                unsent.remove(itemId);
            }
        } finally {
            fileHelper.write(unsent, missedRecordItemsFilename);
        }
        return null;
    }

    @Override
    protected void onException(Exception e) {
        // A background flush: what is left goes at the next start, without bothering the user.
        logger.w("View records not flushed", e);
    }
}
