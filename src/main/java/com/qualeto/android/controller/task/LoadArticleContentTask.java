/*
 * Loads an article body for an ArticlePage, from a per-item cache file if present, otherwise from
 * batch/item/contents/v4, and gives the page a JSON object holding the content plus display
 * settings. A download has its image sizes converted for the screen and is written to the cache,
 * and any big-image ids are cached in a second file. Image ids, from the download or that file,
 * become a page job that submits them to ImageDownloadService after the page loads. On success it
 * runs a LoadArticleInfoTask for the same article, and cancelling also cancels that task and
 * clears articleInfo.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.util.DisplayMetrics;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseArticleActivity;
import com.qualeto.android.controller.activity.ThemeContext;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.FontSize;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.ImageDownloadService;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ArticlePage;
import com.qualeto.model.domain.mobile.MobileItemContent;
import com.qualeto.model.service.JacksonMapper;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

import roboguice.util.RoboAsyncTask;
import roboguice.util.SafeAsyncTask;

public class LoadArticleContentTask extends RoboAsyncTask<Void> {
    private static Logger logger = new Logger(LoadArticleContentTask.class);

    @Inject
    private FileHelper fileHelper;
    @Inject
    private NetworkHelper networkHelper;
    @Inject
    private JacksonMapper jacksonMapper;
    @Inject
    private HttpHelper httpHelper;
    @Inject
    private DisplayMetrics displayMetrics;
    @Inject
    private PreferencesHelper prefHelper;
    @Inject
    private ImageDownloadService imageDownloadService;

    /**
     * Reused across runs; each call overwrites the same keys, so it holds the settings of the most
     * recent article.
     */
    private ObjectNode contentInfo;

    private ArticlePage page;

    private ArticleInfo articleInfo;

    /**
     * Built once with the same page and chained from onSuccess.
     */
    private LoadArticleInfoTask loadArticleInfoTask;

    private String articleCacheFilename;

    /**
     * Created on the first newTask call and returned on every later one.
     */
    private SafeAsyncTask.Task<Void> innerTask;

    public LoadArticleContentTask(Context context, ArticlePage page) {
        super(context);
        this.page = page;
        this.loadArticleInfoTask = new LoadArticleInfoTask(context, page);
        this.contentInfo = JsonNodeFactory.instance.objectNode();
        // The name is resolved once and passed with each item id to FileHelper.filePath.
        this.articleCacheFilename = context.getString(R.string.path_article_filename);
    }

    /**
     * Presets the article so the no-argument execute can be used.
     */
    LoadArticleContentTask(Context context, ArticlePage page, ArticleInfo articleInfo) {
        this(context, page);
        this.articleInfo = articleInfo;
    }

    @Override
    public Void call() throws Exception {
        // articleInfo must be set, by execute(ArticleInfo) or the three-argument constructor;
        // cancel clears it, so a call after cancel throws NullPointerException here.
        String articleCacheFilePath = FileHelper.filePath(articleCacheFilename, articleInfo.getItemId());
        String content = null;
        try {
            content = fileHelper.readAsString(articleCacheFilePath, false);
        } catch (FileNotFoundException e) {
            logger.d("Article of itemId: " + articleInfo.getItemId() + " hasn't been cached.");
        }
        // Stays null on a cache hit, which tells processImage to read the ids from the cached id
        // file instead.
        List<String> bigImageIds = null;
        if (content == null) {
            Map<String, Object> httpParams = new HashMap<String, Object>();
            // The single id is wrapped in a list for the array-style key, and the same id is
            // passed to the helper as the response key.
            httpParams.put("itemId[]", Arrays.asList(this.articleInfo.getItemId()));
            MobileItemContent itemContent = httpHelper.get(
                    "batch/item/contents/v4", httpParams, MobileItemContent.class,
                    articleInfo.getItemId());
            content = Utils.convertImageSize(itemContent.getItemContent(),
                    displayMetrics);
            // The converted content is cached, so later hits skip both download and conversion.
            fileHelper.write(content, articleCacheFilePath, false);
            bigImageIds = itemContent.getBigImageIds();
            // An empty list writes no id file.
            if (!bigImageIds.isEmpty()) {
                fileHelper.write(bigImageIds,
                        FileHelper.filePath(context.getString(R.string.path_article_image_ids_filename),
                                articleInfo.getItemId()), false);
            }
        }

        this.contentInfo.put("likeCount", this.articleInfo.getNumUsersLikeIt());
        this.contentInfo.put("content", content);

        this.contentInfo.put("textSize",
                prefHelper.get(FontSize.class, R.id.article_font_size, FontSize.NORMAL).fontSize());
        // Night mode is the negation of the host's day mode; the host must implement ThemeContext.
        this.contentInfo.put("isNightMode",
                !((ThemeContext) getContext()).themeMode().isDayMode());
        this.contentInfo.put("isAutoLoadImages", Utils.shouldAutoLoadImage(prefHelper, networkHelper));
        // Width in scaled-density units as a float, e.g. 1080 pixels at scaledDensity 3.0 gives
        // 360.0.
        this.contentInfo.put("screenWidth",
                this.displayMetrics.widthPixels / this.displayMetrics.scaledDensity);
        this.contentInfo.put("hideSourceSite", this.articleInfo.isHideSourceSite());
        this.contentInfo.put("hideDisplayTime", this.articleInfo.isHideDisplayTime());

        // The page gets its content before any image job is queued.
        this.page.setContent(this.articleInfo.getItemId(), jacksonMapper.toJson(this.contentInfo));

        processImage(this.articleInfo.getItemId(), bigImageIds);

        return null;
    }

    void processImage(final String itemId, final List<String> bigImageIds)
            throws JacksonMapper.JacksonException {
        // A null argument means a cache hit, so the ids come from the cached file, read as a list
        // of strings.
        final List<String> imageIds = bigImageIds == null ? fileHelper.read(
                FileHelper.filePath(context.getString(R.string.path_article_image_ids_filename), itemId),
                Constants.TYPE_REF_LIST_STRING) : bigImageIds;

        if (!imageIds.isEmpty()) {
            // Deferred until the page has loaded this item; the auto-load choice is evaluated
            // again when the job runs rather than taken from contentInfo.
            page.addJob(new ArticlePage.AfterLoadedJob(itemId) {
                @Override
                protected void work() {
                    imageDownloadService.submit(itemId, imageIds, page,
                            Utils.shouldAutoLoadImage(prefHelper, networkHelper));
                }
            });
        }
    }

    @Override
    protected void onSuccess(Void t) throws Exception {
        // Article info starts loading only after the content has loaded successfully.
        this.loadArticleInfoTask.execute(this.articleInfo);
    }

    public void updateAritcleInfo(BaseArticleActivity activity) {
        this.loadArticleInfoTask.updateArticleInfoOnSucceed(activity);
    }

    @Override
    protected void onException(Exception e) throws RuntimeException {
        // Errors are logged and shown only while the page is alive; a destroyed page gets neither.
        if (!page.isDestroyed()) {
            logger.e(e);
            page.showError();
        }
    }

    @Override
    protected void onInterrupted(Exception e) {
        // Interruptions are logged at warning level and shown to no one.
        logger.w("Ignored Interrupted.");
    }

    public void execute(ArticleInfo articleInfo) {
        this.articleInfo = articleInfo;
        this.execute();
    }

    @Override
    protected SafeAsyncTask.Task<Void> newTask() {
        if (this.innerTask == null) {
            this.innerTask = super.newTask();
        }
        return innerTask;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        try {
            try {
                // The chained task is cancelled first; its UnsupportedOperationException is
                // swallowed so this task is still cancelled.
                loadArticleInfoTask.cancel(mayInterruptIfRunning);
            } catch (UnsupportedOperationException e) {
                // ignored: the info task may not support cancelling
            }

            return super.cancel(mayInterruptIfRunning);
        } finally {
            // Cleared even if super.cancel throws; running again needs execute(ArticleInfo).
            this.articleInfo = null;
        }
    }


}
