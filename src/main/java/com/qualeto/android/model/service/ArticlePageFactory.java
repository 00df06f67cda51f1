package com.qualeto.android.model.service;

import android.app.Activity;
import android.view.LayoutInflater;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.R;
import com.qualeto.android.view.ArticlePage;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps an article page (a WebView that has already loaded the article template) ready, so that
 * an article opens at once: the list that opens an article starts loading it into get()'s page,
 * and the article screen shows that same page. Pages are made with the root activity (the main
 * screen) as their context, in the theme of the moment.
 */
@Singleton
public class ArticlePageFactory {
    private final ActivityService activityService;
    /**
     * Every page made and not destroyed yet; the last one is the page that get() hands out.
     */
    private final List<ArticlePage> pages = new ArrayList<ArticlePage>();

    @Inject
    public ArticlePageFactory(ActivityService activityService) {
        this.activityService = activityService;
    }

    /**
     * Makes the next page ahead of time, unless one is ready or no screen is left to make it with.
     */
    public void prepare() {
        Activity rootActivity = activityService.getRootActivity();
        if (rootActivity != null && (pages.isEmpty() || pages.get(pages.size() - 1).getParent() != null)) {
            ArticlePage page = (ArticlePage) LayoutInflater.from(rootActivity).inflate(R.layout.article_page, null);
            pages.add(page);
        }
    }

    /**
     * The ready page, which may hold the article being opened already. A page shown by an article
     * screen is not handed out again: the next one is made.
     */
    public ArticlePage get() {
        prepare();
        return pages.get(pages.size() - 1);
    }

    /**
     * Destroys the pages no screen shows any more (a closed article's, or a ready page of an old
     * theme) and makes the next one.
     */
    public void reset() {
        for (ArticlePage page : new ArrayList<ArticlePage>(pages)) {
            if (page.getParent() == null) {
                page.destroy();
                pages.remove(page);
            }
        }
        prepare();
    }

    /**
     * Destroys every page; the main screen closes.
     */
    public void destroy() {
        for (ArticlePage page : pages) {
            page.destroy();
        }
        pages.clear();
    }
}
