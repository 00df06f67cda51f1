package com.qualeto.android.controller.fragment;

import com.qualeto.android.model.domain.ArticleInfo;

/**
 * A list of articles that can open the article at a row.
 */
public interface ArticleInfoCreator {
    /**
     * The article of the row at this adapter position, or null when the position has no article
     * (yet).
     */
    ArticleInfo createArticleInfo(int position);
}
