/*
 * Base list adapter for a feed of update entries of three kinds (item like, comment, comment
 * like), each with its own row layout. Entries and a time marker live in the nested UpdatesData,
 * which can prepend new entries under a size cap and produce a copy of at most 20 entries for
 * storage. getView inflates the layout that matches getItemViewType, asks the subclass's
 * createUpdateItem for a holder, and passes the display options from the setters to that holder on
 * every bind. setUpdatesData does not call notifyDataSetChanged, so callers must redraw
 * themselves.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileCommentLikeUpdateEntry;
import com.qualeto.model.domain.mobile.MobileCommentUpdateEntry;
import com.qualeto.model.domain.mobile.MobileItemLikeUpdateEntry;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;

import java.util.LinkedList;
import java.util.List;

public abstract class BaseUpdateEntriesAdapter extends BaseAdapter {

    public static final class UpdatesData {

        private LinkedList<MobileUpdateEntry> updateEntries;
        /**
         * Null until set; after addAllFirst trims, it holds the action time of the last kept
         * entry.
         */
        private Long maxActionTimeInMs;


        public UpdatesData() {
            updateEntries = new LinkedList<MobileUpdateEntry>();
        }

        private UpdatesData(LinkedList<MobileUpdateEntry> updateEntries, Long lastUpdatedInMs) {
            this.updateEntries = updateEntries;
            this.maxActionTimeInMs = lastUpdatedInMs;
        }

        /**
         * Prepends updates in their given order. If the total then exceeds retainNumFirst, it
         * keeps only the first retainNumFirst and moves the marker to the last kept entry.
         * Example: 5 existing plus 4 new with retainNumFirst 6 gives 9 entries; 6 are kept, and
         * the marker is the time of index 5. Without trimming the marker is unchanged. Because
         * trimming reads the last kept entry, retainNumFirst must be at least 1.
         */
        public void addAllFirst(List<MobileUpdateEntry> updates, int retainNumFirst) {
            updateEntries.addAll(0, updates);
            if (updateEntries.size() > retainNumFirst) {
                // Copying into a new list detaches it from the old list, since subList returns
                // only a view.
                updateEntries = new LinkedList<MobileUpdateEntry>(updateEntries.subList(0, retainNumFirst));
                setMaxActionTimeInMs(updateEntries.get(updateEntries.size() - 1).getActionTime().getTime());
            }
        }

        public List<MobileUpdateEntry> getUpdateEntries() {
            return updateEntries;
        }
        public void setUpdateEntries(LinkedList<MobileUpdateEntry> updates) {
            this.updateEntries = updates;
        }
        public Long getMaxActionTimeInMs() {
            return maxActionTimeInMs;
        }
        public void setMaxActionTimeInMs(Long lastUpdated) {
            this.maxActionTimeInMs = lastUpdated;
        }

        /**
         * Returns a separate UpdatesData whose list holds at most the first 20 entries, so 35
         * entries yield the first 20. The entries themselves are shared with the live data.
         */
        public UpdatesData toStoreData() {
            LinkedList<MobileUpdateEntry> storeUpdateEntries;
            if (updateEntries.size() > 20) {
                storeUpdateEntries = new LinkedList<MobileUpdateEntry>(updateEntries.subList(0, 20));
            }
            else {
                storeUpdateEntries = new LinkedList<MobileUpdateEntry>(updateEntries);
            }
            return new UpdatesData(storeUpdateEntries, maxActionTimeInMs);
        }
    }

    /**
     * View types must run from 0 to getViewTypeCount() - 1, as Android's adapter contract
     * requires.
     */
    static final int TYPE_LIKE_UPDATE = 0;
    static final int TYPE_COMMMENT_UPDATE = 1;
    static final int TYPE_COMMENT_LIKE_UPDATE = 2;

    private Context context;
    private ImageLoader imageLoader;

    private UpdatesData updatesData;

    private boolean hideSourceSite;
    private boolean hideDisplayTime;

    private ImageDisplayPolicy imageDisplayPolicy;

    public BaseUpdateEntriesAdapter(Context context, ImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
        updatesData = new UpdatesData();
    }

    public int getCount() {
        return updatesData.getUpdateEntries().size();
    }

    public MobileUpdateEntry getItem(int position) {
        return updatesData.getUpdateEntries().get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public UpdatesData getUpdatesData() {
        return updatesData;
    }

    public void setUpdatesData(UpdatesData updatesData) {
        this.updatesData = updatesData;
    }


    /**
     * An entry of any other subtype throws, so only the three known kinds may be placed in the
     * data.
     */
    public int getItemViewType(int position) {
        final MobileUpdateEntry update = getItem(position);

        final int type;
        if (update instanceof MobileItemLikeUpdateEntry) {
            type = TYPE_LIKE_UPDATE;
        }
        else if (update instanceof MobileCommentUpdateEntry) {
            type = TYPE_COMMMENT_UPDATE;
        }
        else if (update instanceof  MobileCommentLikeUpdateEntry){
            type = TYPE_COMMENT_LIKE_UPDATE;
        }
        else {
            throw new IllegalArgumentException("Unsupport update type: " + update.getClass());
        }
        return type;
    }

    /**
     * Must equal the number of type constants above.
     */
    public int getViewTypeCount() {
        return 3;
    }

    public View getView(int position, View convertView, ViewGroup viewGroup) {
        final UpdateItem updateItem;
        // Android recycles views per view type, so a non-null convertView already has the layout
        // for this position's type.
        if (convertView == null) {

            final int type = getItemViewType(position);

            switch (type) {
            case TYPE_LIKE_UPDATE:
                convertView = View.inflate(context, R.layout.like_update_item, null);
                break;
            case TYPE_COMMMENT_UPDATE:
                convertView = View.inflate(context, R.layout.comment_update_item, null);
                break;
            case TYPE_COMMENT_LIKE_UPDATE:
                convertView = View.inflate(context, R.layout.comment_like_update_item, null);
                break;
            }

            updateItem = createUpdateItem(type, convertView);
            // Setting even a null listener makes the row clickable in Android, so taps are handled
            // by the row itself.
            convertView.setOnClickListener(null);
            convertView.setTag(updateItem);
        }
        else {
            updateItem = (UpdateItem)convertView.getTag();
        }

        // All display options are passed on every bind, so a change made through the setters shows
        // up at the next redraw.
        updateItem.display(position, getItem(position), imageLoader,imageDisplayPolicy, hideSourceSite, hideDisplayTime);
        return convertView;
    }

    public void setImageDisplayPolicy(ImageDisplayPolicy imageDisplayPolicy) {
        this.imageDisplayPolicy = imageDisplayPolicy;
    }

    public void setHideSourceSite(boolean hideSourceSite) {
        this.hideSourceSite = hideSourceSite;
    }

    public void setHideDisplayTime(boolean hideDisplayTime) {
        this.hideDisplayTime = hideDisplayTime;
    }

    /**
     * Subclasses build the holder matching the given type constant for the freshly inflated
     * layout.
     */
    protected abstract UpdateItem createUpdateItem(int type, View convertView);
}
