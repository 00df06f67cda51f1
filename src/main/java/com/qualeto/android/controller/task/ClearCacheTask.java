package com.qualeto.android.controller.task;

import android.content.Context;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.FileHelper;

import java.util.Arrays;
import java.util.List;

/**
 * Clears the cache: every file of the storage directory (the one whose size the settings show:
 * article lists, contents, images, offline downloads), but the files that
 * R.array.extra_undeletable_filenames names there, such as the channel list that offline download
 * offers.
 */
public class ClearCacheTask extends QualetoAsyncTask<Void> {

    public ClearCacheTask(Context context) {
        super(context);
    }

    @Override
    public Void call() throws Exception {
        List<String> keptFiles = Arrays.asList(context.getResources().getStringArray(R.array.extra_undeletable_filenames));
        FileHelper.deleteFiles(FileHelper.getStorageDirectory(context), keptFiles);
        return null;
    }
}
