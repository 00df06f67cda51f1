/*
 * Writes one value to one cache file on a background thread, so a caller on the UI thread does not
 * wait on the disk; a failed write is only logged as a warning.
 */
package com.qualeto.android.controller.task;

import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.Logger;

import roboguice.util.SafeAsyncTask;

/**
 * Writes data to one cache file in the background; a failure is only logged.
 */
public class SaveFile<T> {
    private static final Logger logger = new Logger(SaveFile.class);

    private final FileHelper fileHelper;
    private final String filename;

    public SaveFile(FileHelper fileHelper, String filename) {
        this.fileHelper = fileHelper;
        this.filename = filename;
    }

    /**
     * Each call starts a new task and returns at once; the caller is never told when or whether
     * the write finished.
     */
    public void save(final T data) {
        new SafeAsyncTask<Void>() {
            @Override
            public Void call() throws Exception {
                fileHelper.write(data, filename);
                return null;
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                logger.w("Fail to save " + filename, e);
            }
        }.execute();
    }
}
