package com.qualeto.android.controller.task;

import android.content.Context;

import com.qualeto.android.R;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.Logger;

import java.util.LinkedHashSet;
import java.util.Map;

import roboguice.util.SafeAsyncTask;

/**
 * Writes the ids of the articles read, per channel name, to the private file that the main
 * screen reads them from at its next start. A logout keeps the file. Nothing is written while the
 * ids have not been read yet (null).
 */
public class SaveReadItemIdsTask extends SafeAsyncTask<Void> {
    private static final Logger logger = new Logger(SaveReadItemIdsTask.class);

    private final FileHelper fileHelper;
    private final String readIdsFilename;
    private Map<String, LinkedHashSet<String>> readIds;

    public SaveReadItemIdsTask(Context context, FileHelper fileHelper) {
        this.fileHelper = fileHelper;
        this.readIdsFilename = context.getString(R.string.path_article_read_ids_filename);
    }

    public void execute(Map<String, LinkedHashSet<String>> readIds) {
        this.readIds = readIds;
        execute();
    }

    @Override
    public Void call() throws Exception {
        if (readIds != null) {
            fileHelper.write(readIds, readIdsFilename, true);
        }
        return null;
    }

    @Override
    protected void onException(Exception e) throws RuntimeException {
        logger.e(e);
    }
}
