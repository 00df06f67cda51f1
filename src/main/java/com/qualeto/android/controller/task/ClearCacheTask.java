package com.qualeto.android.controller.task;

import android.content.Context;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.FileHelper;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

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
        clear(FileHelper.getStorageDirectory(context), "", keptFiles);
        return null;
    }

    /**
     * Deletes the files under dir whose paths relative to the storage directory are not kept, and
     * the folders left empty.
     */
    private static void clear(File dir, String relativeDir, List<String> keptFiles) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String relativePath = relativeDir + file.getName();
            if (file.isDirectory()) {
                clear(file, relativePath + File.separator, keptFiles);
                file.delete();
            } else if (!keptFiles.contains(relativePath)) {
                FileUtils.deleteQuietly(file);
            }
        }
    }
}
