package com.qualeto.android.controller.task;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.widget.Toast;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.FileHelper;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * Saves a loaded image of the gallery into the shared pictures folder, named after the article,
 * and lets the media store list it.
 */
public class SaveImageTask extends QualetoAsyncTask<File> {

    private File image;

    private String title;

    public SaveImageTask(Context context) {
        super(context);
    }

    @Override
    public File call() throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getPath(), options);
        String extension = "image/png".equals(options.outMimeType) ? ".png" : ".jpg";
        // An article opened from a link may have no title; the cached file's name stands in.
        String name = (title == null ? image.getName() : title).replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
        File directory = FileHelper.getOutputMediaDirectory();
        File saved = new File(directory, name + extension);
        // A later image of the same article does not overwrite an earlier one.
        for (int i = 1; saved.exists(); i++) {
            saved = new File(directory, name + "_" + i + extension);
        }
        FileUtils.copyFile(image, saved);
        MediaScannerConnection.scanFile(context, new String[] { saved.getPath() }, null, null);
        return saved;
    }

    public void execute(File image, String title) {
        this.image = image;
        this.title = title;
        this.execute();
    }

    @Override
    protected void onSuccess(File saved) throws Exception {
        contextToast.show(R.string.toast_save_succeed, Toast.LENGTH_SHORT);
    }

    @Override
    protected void processOwnException(Exception e) throws RuntimeException {
        logger.e(e);
        contextToast.show(R.string.toast_save_failed, Toast.LENGTH_SHORT);
    }
}
