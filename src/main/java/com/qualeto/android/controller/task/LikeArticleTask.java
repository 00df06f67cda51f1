/*
 * Toggles the logged-in user's like on an article. A fade animation on the activity's like control
 * runs while the request is in flight. call posts LIKED to delete if already liked, or to record
 * otherwise. On success the page, the activity's counts and the like-user list are updated and a
 * top-bar message confirms the change. info is never changed here, so isLikedByLoginUser holds the
 * pre-request state in every handler.
 */
package com.qualeto.android.controller.task;

import android.view.animation.AnimationUtils;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseArticleActivity;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.view.ArticlePage;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

public class LikeArticleTask extends QualetoAsyncTask<Void> {
    private ArticlePage page;

    private ArticleInfo info;

    @Inject
    private JacksonMapper jacksonMapper;
    @Inject
    private HttpHelper httpHelper;

    /**
     * Takes a BaseArticleActivity because every UI hook casts context to it.
     */
    public LikeArticleTask(BaseArticleActivity activity, ArticlePage page, ArticleInfo info) {
        super(activity);
        this.page = page;
        this.info = info;
    }

    @Override
    protected void onPreExecute() throws Exception {
        ((BaseArticleActivity) context).getLike().startAnimation(
                AnimationUtils.loadAnimation(context, R.anim.fade_in_fade_out));
    }

    @Override
    public Void call() throws Exception {
        Map<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("id", info.getItemId());
        httpParams.put("action", "LIKED");
        // Both endpoints get the same id and action; only the path changes.
        httpHelper.postNoResponse(info.isLikedByLoginUser() ? "delete" : "record",
                httpParams);
        return null;
    }

    @Override
    protected void onSuccess(Void t) throws Exception {
        // Derived by negating the unchanged flag, e.g. a liked article (true) becomes false, and
        // the cancel hint is shown below.
        boolean newIsLike = !info.isLikedByLoginUser();
        page.updateLikeState(newIsLike);
        ((BaseArticleActivity) context).updateArticleInfoAndDisplay(newIsLike,
                info.getNumUsersCommentIt(), info.getNumWeiboCommentIt());
        // Only a logged-in user is added to or removed from the like-users list; a JSON failure is
        // logged and the message is still shown.
        if (userService.isLoggedIn()) {
            try {
                page.updateLikeItUsers(
                        jacksonMapper.toJson((userService.getLoginUserInfo().getUser())),
                        newIsLike);
            } catch (JacksonMapper.JacksonException e) {
                logger.e(e);
            }
        }
        ((BaseArticleActivity) context).showTopBarToast(
                newIsLike ? context.getText(R.string.like_article_hint)
                        : context.getText(R.string.cancel_like_article_hint));
    }

    /**
     * The error text matches the attempted action: the cancel-like error when the article was
     * already liked.
     */
    @Override
    protected void processOwnException(Exception e) throws RuntimeException {
        ((BaseArticleActivity) context).showTopBarToast(
                info.isLikedByLoginUser() ? context
                        .getText(R.string.cancel_like_article_error)
                        : context.getText(R.string.like_article_error));
    }

    /**
     * Stops the animation started in onPreExecute, on both success and failure.
     */
    @Override
    protected void onFinally() throws RuntimeException {
        ((BaseArticleActivity) context).getLike().clearAnimation();
    }

}
