package com.qualeto.android.model.service;

import android.app.Application;
import android.util.DisplayMetrics;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ArticlePage;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads the big images of the articles being read, at the screen width, into the image
 * cache: the same file the image gallery loads for that image, so an image read in the article
 * shows in the gallery at once and can be saved from there. When an image is in the file, the
 * page is told to show it from there.
 */
@Singleton
public class ImageDownloadService {
    private static final Logger logger = new Logger(ImageDownloadService.class);
    private static final int THREADS = 2;
    private static final int TIMEOUT_MS = 30000;

    private final Application application;
    private final DisplayMetrics displayMetrics;
    private ExecutorService executor;

    @Inject
    public ImageDownloadService(Application application, DisplayMetrics displayMetrics) {
        this.application = application;
        this.displayMetrics = displayMetrics;
    }

    /**
     * Shows the images of an article that are already downloaded, and downloads the others when
     * images load by themselves; otherwise the page asks for them one by one when tapped.
     */
    public void submit(String itemId, List<String> imageIds, ArticlePage page, boolean autoLoad) {
        for (String imageId : imageIds) {
            File file = cacheFile(itemId, imageId);
            if (file.exists()) {
                page.replaceImageSrc(imageId, localImageName(file));
            } else if (autoLoad) {
                download(itemId, imageId, page);
            }
        }
    }

    /**
     * Shows one image of an article, downloading it first if needed.
     */
    public void submit(String itemId, String imageId, ArticlePage page) {
        submit(itemId, Collections.singletonList(imageId), page, true);
    }

    /**
     * Drops the downloads not yet done, once no article screen is left.
     */
    public synchronized void clean() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    private synchronized void download(final String itemId, final String imageId, final ArticlePage page) {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(THREADS);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File file = cacheFile(itemId, imageId);
                try {
                    if (!file.exists()) {
                        FileHelper.download(imageUrl(itemId, imageId), file, TIMEOUT_MS);
                    }
                    // The page may have been closed or given to another article meanwhile.
                    if (itemId.equals(page.getItemId())) {
                        page.replaceImageSrc(imageId, localImageName(file));
                    }
                } catch (IOException e) {
                    logger.w("Fail to download image " + imageId + " of item " + itemId, e);
                }
            }
        });
    }

    private String imageUrl(String itemId, String imageId) {
        return Utils.createGalleryImageUrls(Collections.singletonList(imageId), itemId,
                displayMetrics.widthPixels).get(0);
    }

    private File cacheFile(String itemId, String imageId) {
        return FileHelper.getImageCacheFile(application, imageUrl(itemId, imageId));
    }

    private static String localImageName(File file) {
        return "file://" + file.getAbsolutePath();
    }
}
