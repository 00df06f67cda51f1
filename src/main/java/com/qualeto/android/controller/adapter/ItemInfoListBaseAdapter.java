/*
 * Backs a list view with the item entries of one MobileReaderModule, turning each entry into a row
 * through a ReaderItem holder that subclasses can swap via createReaderItem. getView inflates a
 * row only when no recycled view is passed, keeps the holder as the view's tag and hands it the
 * entry together with the display options and a read flag. The read flag comes from a set of item
 * ids. addReadItemId redraws the list, while setReadItemIds and the option setters only store
 * their value until the next redraw.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileReaderItemEntry;
import com.qualeto.model.domain.mobile.MobileReaderModule;

import java.util.LinkedHashSet;

public class ItemInfoListBaseAdapter extends BaseAdapter
{
    /**
     * Created empty here; callers fill it through getReaderModule, and getCount and getItem read
     * its entries on every call.
     */
    private MobileReaderModule readerModule;
    private LayoutInflater inflater;
    protected ImageLoader imageLoader;
    private ImageDisplayPolicy imageDisplayPolicy;
    private boolean hideSourceSite;
    private boolean hideDisplayTime;
    /**
     * setReadItemIds keeps the caller's set itself, so later addReadItemId calls add to that same
     * set.
     */
    private LinkedHashSet<String> readItemIds;

    public ItemInfoListBaseAdapter(Context context, ImageLoader imageLoader)
    {
        this.imageLoader = imageLoader;
        inflater = LayoutInflater.from(context);
        readerModule = new MobileReaderModule();
        this.readItemIds = new LinkedHashSet<String>();
    }

    public MobileReaderModule getReaderModule() {
        return readerModule;
    }

    public void setReadItemIds(LinkedHashSet<String> readItemIds) {
        this.readItemIds = readItemIds;
    }

    public void addReadItemId(String itemId) {
        this.readItemIds.add(itemId);
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return readerModule.getItemEntries().size();
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public MobileReaderItemEntry getItem(int position)
    {
        return (MobileReaderItemEntry) readerModule.getItemEntries().get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ReaderItem item;
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.reader_item, null);
            item = createReaderItem(convertView);
            convertView.setTag(item);
            convertView.setOnClickListener(null);
        }
        else
        {
            item = (ReaderItem) convertView.getTag();
        }
        // The row is marked read when the id of the entry's item is in readItemIds.
        item.display(imageLoader, getItem(position), position, imageDisplayPolicy, hideSourceSite, hideDisplayTime, this.readItemIds.contains(getItem(position).getItem().getId()));
        return convertView;
    }

    protected ReaderItem createReaderItem(View itemLayout)
    {
        return new ReaderItem(itemLayout);
    }

    public void setImageDisplayPolicy(ImageDisplayPolicy imageDisplayPolicy)
    {
        this.imageDisplayPolicy = imageDisplayPolicy;
    }

    public void setHideSourceSite(boolean hideSourceSite)
    {
        this.hideSourceSite = hideSourceSite;
    }

    public void setHideDisplayTime(boolean hideDisplayTime)
    {
        this.hideDisplayTime = hideDisplayTime;
    }
}
