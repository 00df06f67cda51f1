/*
 * Fetches an article's info as JSON, hands the raw string to the ArticlePage, and pushes three
 * values (liked by the login user, comment count, weibo comment count) to an activity. The
 * activity may be attached before or after the request completes: onSuccess pushes if an activity
 * is already set, and updateArticleInfoOnSucceed pushes at once if parsed JSON is already present.
 * onFinally, which cancel also forces, clears the article, activity and JSON, so nothing is pushed
 * after a run ends. newTask keeps a single inner task for the object's lifetime.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseArticleActivity;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ArticlePage;
import com.qualeto.model.service.JacksonMapper;

import java.util.Collections;

import org.codehaus.jackson.JsonNode;

import roboguice.util.RoboAsyncTask;
import roboguice.util.SafeAsyncTask;

public class LoadArticleInfoTask extends RoboAsyncTask<String> {
	
	private static final Logger logger = new Logger(LoadArticleInfoTask.class);

	@Inject
    private HttpHelper httpHelper;
	@Inject
    private JacksonMapper jacksonMapper;
	@Inject
    private UserService userService;
	private ArticleInfo articleInfo;
    
    private ArticlePage page;
    
    private BaseArticleActivity activity;
    
    /**
     * Parsed in call() on the worker thread and read on the UI thread; null before call() succeeds
     * and again after onFinally.
     */
    private JsonNode articleInfoJson;
    
    public LoadArticleInfoTask(Context context, ArticlePage page) {
        super(context);
        this.page = page;
    }

    @Override
    public String call() throws Exception {
        // The URL comes from a string resource formatted with the item id; the request has no
        // parameters.
        String retJsonStr = httpHelper.getAsString(context.getString(R.string.http_path_article_info, articleInfo.getItemId()) , Collections.<String, Object> emptyMap());
        articleInfoJson = jacksonMapper.createNode(retJsonStr);
        return retJsonStr;
    }

    @Override
    protected void onSuccess(String retJsonStr) throws Exception {
        page.setArticleInfo(articleInfo.getItemId(), retJsonStr);
        doUpdateAritlceInfo();
    }

    /**
     * Attaches the activity that receives the values. If call() has parsed the JSON and onFinally
     * has not cleared it yet, the values are pushed now; otherwise onSuccess pushes them when it
     * runs.
     */
    public void updateArticleInfoOnSucceed(BaseArticleActivity activity) {
        this.activity = activity;
        if (articleInfoJson != null) {
            doUpdateAritlceInfo();
        }
    }

    /**
     * Reads each of the three keys with get(), so the JSON is expected to hold all of them.
     */
    private void doUpdateAritlceInfo() {
        if (activity != null) {
            activity.updateArticleInfoAndDisplay(
                    articleInfoJson.get("isLikedByLoginUser").getBooleanValue(),
                    articleInfoJson.get("commentCount").getLongValue(),
                    articleInfoJson.get("weiboCommentCount").getLongValue());
        }
    }

	public void execute(ArticleInfo articleInfo) {
        this.articleInfo = articleInfo;
        execute();
    }

    @Override
    protected void onInterrupted(Exception e) {
        logger.w("Ignored Interrupted.");
    }
    
    @Override
    protected void onException(Exception e) throws RuntimeException {
        // An authentication failure marks the stored user info invalid and starts re-login from
        // the attached activity; network errors are dropped without logging; everything else is
        // logged.
        if (e instanceof HttpHelper.AuthenticationException) {
            userService.markUserInfoInvalid();
            Utils.reLogin(activity);
        } else if (!(e instanceof HttpHelper.NetworkErrorException)) {
            logger.e(e);
        }
    }

    /**
     * The parent builds the inner task only on the first call; every later call returns that same
     * instance.
     */
    @Override
    protected SafeAsyncTask.Task<String> newTask() {
        if (innerTask == null) {
            innerTask = super.newTask();
        }
        return innerTask;
    }

    private SafeAsyncTask.Task<String> innerTask;

    /**
     * The finally block clears the fields even if the parent's cancel throws, without waiting for
     * the run's own callbacks.
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        try {
            return super.cancel(mayInterruptIfRunning);
        } finally {
            this.onFinally();
        }
    }

    @Override
    protected void onFinally() throws RuntimeException {
        articleInfo = null;
        activity = null;
        articleInfoJson = null;
    }
}
