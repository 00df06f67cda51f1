/*
 * Shows community hot articles in pager pages and opens a per-article menu. Each page has its own
 * load task, stored in loadItemsTasks by page position. The task fetches the hot items with a time
 * parameter and appends them to the page adapter's reader module. When cachedItemInfos is null, it
 * also starts a batch preload of the returned article ids. Menu clicks and createArticleInfo both
 * find the current page's adapter through viewPager.getCurrentItem(), so they only work once a
 * task exists for that page.
 */
package com.qualeto.android.controller.fragment;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.controller.adapter.ItemInfoListAdapter;
import com.qualeto.android.controller.task.AddCollectionTask;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.ArticleBatchDownloadService;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ReaderItemPopupDialog;
import com.qualeto.model.domain.mobile.MobileItemEntry;
import com.qualeto.model.domain.mobile.MobileReaderItemEntry;
import com.qualeto.model.domain.mobile.MobileReaderModule;

import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

import roboguice.event.EventManager;

public class CommunityHotArticleFragment extends BaseCommunityHotFragment<List<MobileReaderItemEntry>, ItemInfoListAdapter> implements ArticleInfoCreator {
    @Inject
    private ImageLoader imageLoader;
    @Inject
    private EventManager eventManager;

    private ReaderItemPopupDialog readerItemPopupDialog;

    /**
     * Looks up the entry by position in the current page's reader module, so index must be within
     * that module's item entries.
     */
    @Override
    public ArticleInfo createArticleInfo(final int index) {
        final LoadHotArticleItemsTask task = (LoadHotArticleItemsTask) loadItemsTasks.get(viewPager.getCurrentItem());
        final ItemInfoListAdapter catalogAdapter = (ItemInfoListAdapter) task.getAdapter();

        return new ArticleInfo((MobileItemEntry) catalogAdapter.getReaderModule().getItemEntries().get(index));
    }

    public void clickOnArticleItemMenu(View view) {
        // The clicked view's tag must hold the row position as an Integer, or the unboxing cast
        // fails.
        final int index = (Integer) view.getTag();
        final LoadHotArticleItemsTask task = (LoadHotArticleItemsTask) loadItemsTasks.get(viewPager.getCurrentItem());
        final ItemInfoListAdapter catalogAdapter = (ItemInfoListAdapter) task.getAdapter();
        final MobileReaderItemEntry itemEntry = catalogAdapter.getItem(index);
        final String articleId = itemEntry.getItem().getId();

        // The popup dialog is built on the first click and reused for every later click.
        if (readerItemPopupDialog == null) {
            readerItemPopupDialog = new ReaderItemPopupDialog(getActivity(), Arrays.asList(R.string.read_it_later), eventManager) {
                private AddCollectionTask addCollectionTask;

                @Override
                protected void onPopupItemClicked(View popupItemView, int popupItemIndex) {
                    if (addCollectionTask == null) {
                        addCollectionTask = new AddCollectionTask(CommunityHotArticleFragment.this.getActivity());
                    }

                    addCollectionTask.execute(this.articleId, CommunityHotArticleFragment.this.getString(R.string.read_it_later));
                }
            };
        }

        readerItemPopupDialog.show(view, index, articleId);
    }

    @Override
    protected LoadHotItemsTask createLoadHotItemsTask(Context context, ItemInfoListAdapter adapter, ProgressBar previewLoadingProgressBar, View previewLoadingErrorView) {
        return new LoadHotArticleItemsTask(context, adapter, previewLoadingProgressBar, previewLoadingErrorView);
    }

    @Override
    protected ItemInfoListAdapter createListAdapter() {
        return new ItemInfoListAdapter(getActivity(), imageLoader);
    }

    private class LoadHotArticleItemsTask extends BaseCommunityHotFragment<List<MobileReaderItemEntry>, ItemInfoListAdapter>.LoadHotItemsTask {
        @Inject
        private PreferencesHelper prefHelper;
        @Inject
        private ArticleBatchDownloadService articleBatchDownloadService;

        /**
         * The TypeReference is an anonymous subclass so Jackson keeps the
         * List<MobileReaderItemEntry> generic type for parsing, which erasure would otherwise
         * lose.
         */
        protected LoadHotArticleItemsTask(Context context, ItemInfoListAdapter adapter, ProgressBar previewLoadingProgressBar, View previewLoadingErrorView) {
            super(context, adapter, previewLoadingProgressBar, previewLoadingErrorView, "hot_articles", "item/hot", "itemInfos", new TypeReference<List<MobileReaderItemEntry>>() {
            });
        }

        @Override
        protected void onPreExecute() throws Exception {
            super.onPreExecute();

            final ItemInfoListAdapter adapter = getAdapter();
            // The thumbnail policy is recomputed on every load, so preference or network changes
            // take effect from the next request.
            adapter.setImageDisplayPolicy(Utils.getLoadThumbnailPolicy(prefHelper, networkHelper));

            // Sends the selected time range by its enum constant name, for example a constant
            // named WEEK becomes t=WEEK.
            addParam("t", timeType.name());
        }

        @Override
        protected void onSuccess(List<MobileReaderItemEntry> itemEntries) throws Exception {
            final ItemInfoListAdapter adapter = getAdapter();
            // New entries are appended after any already loaded, so repeated loads grow the list
            // instead of replacing it.
            adapter.getReaderModule().append(new MobileReaderModule(itemEntries, -1));

            // Batch preload of the returned article ids runs only when cachedItemInfos is null.
            if (cachedItemInfos == null) {
                // preload data
                articleBatchDownloadService.preload(Utils.transformList(itemEntries, new Utils.Transformer<MobileReaderItemEntry, String>() {
                    @Override
                    public String transform(MobileReaderItemEntry itemInfo) {
                        return itemInfo.getItem().getId();
                    }
                }));
            }

            // Runs after the append, so the base handling sees the adapter with the new entries
            // already in place.
            super.onSuccess(itemEntries);
        }
    }
}
