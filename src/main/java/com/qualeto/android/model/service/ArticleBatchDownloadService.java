package com.qualeto.android.model.service;

import android.app.Application;
import android.util.DisplayMetrics;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileItemContent;
import com.qualeto.model.service.JacksonMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.codehaus.jackson.JsonNode;

/**
 * Fetches, in the background, the contents of the articles a list has just shown, so that they
 * open at once. They are cached as the article screen caches what it loads: the content with its
 * images sized for this screen, and the ids of its big images.
 */
@Singleton
public class ArticleBatchDownloadService {
    private static final Logger logger = new Logger(ArticleBatchDownloadService.class);

    private final Application application;
    private final HttpHelper httpHelper;
    private final FileHelper fileHelper;
    private final JacksonMapper jacksonMapper;
    private final DisplayMetrics displayMetrics;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Inject
    public ArticleBatchDownloadService(Application application, HttpHelper httpHelper, FileHelper fileHelper,
            JacksonMapper jacksonMapper, DisplayMetrics displayMetrics) {
        this.application = application;
        this.httpHelper = httpHelper;
        this.fileHelper = fileHelper;
        this.jacksonMapper = jacksonMapper;
        this.displayMetrics = displayMetrics;
    }

    /**
     * Queues the download of the articles not cached yet; a failure is only logged.
     */
    public void preload(final List<String> itemIds) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    download(itemIds);
                } catch (IOException e) {
                    logger.w("Fail to preload articles " + itemIds, e);
                }
            }
        });
    }

    /**
     * Downloads, on the caller's thread, the articles not cached yet.
     */
    public void download(List<String> itemIds) throws IOException {
        String articleFolder = application.getString(R.string.path_article_filename);
        String imageIdsFolder = application.getString(R.string.path_article_image_ids_filename);
        List<String> missing = new ArrayList<String>();
        for (String itemId : itemIds) {
            if (fileHelper.getFileLastModifiedTime(FileHelper.filePath(articleFolder, itemId), false) == null) {
                missing.add(itemId);
            }
        }
        if (missing.isEmpty()) {
            return;
        }
        Map<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("itemId[]", missing);
        JsonNode contents = httpHelper.get(Constants.URL_BATCH_LOAD_ARTICLE_CONTENT, httpParams);
        for (String itemId : missing) {
            MobileItemContent itemContent = jacksonMapper.fromJson(contents, MobileItemContent.class, itemId);
            if (itemContent == null) {
                continue;
            }
            fileHelper.write(Utils.convertImageSize(itemContent.getItemContent(), displayMetrics),
                    FileHelper.filePath(articleFolder, itemId), false);
            if (!itemContent.getBigImageIds().isEmpty()) {
                fileHelper.write(itemContent.getBigImageIds(), FileHelper.filePath(imageIdsFolder, itemId), false);
            }
        }
    }
}
