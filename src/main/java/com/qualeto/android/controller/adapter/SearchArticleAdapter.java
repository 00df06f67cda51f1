package com.qualeto.android.controller.adapter;

import android.content.Context;

import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileReaderItemEntry;
import com.qualeto.model.domain.mobile.MobileReaderModule;

import java.util.List;

/**
 * The articles a search of the login user's collections found, as reader rows. They come in one
 * page, so the module has no page after it.
 */
public class SearchArticleAdapter extends ItemInfoListBaseAdapter {

    public SearchArticleAdapter(Context context, ImageLoader imageLoader) {
        super(context, imageLoader);
    }

    public void setMobileArticle(List<MobileReaderItemEntry> itemEntries) {
        getReaderModule().update(new MobileReaderModule(itemEntries, -1));
        notifyDataSetChanged();
    }

    public void clearMobileArticle() {
        getReaderModule().getItemEntries().clear();
        notifyDataSetChanged();
    }
}
