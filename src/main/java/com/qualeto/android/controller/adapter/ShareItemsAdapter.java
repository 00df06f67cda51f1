/*
 * Shows a fixed list of share targets, each as a single TextView with an icon above its title,
 * both taken from resource ids. getView reuses convertView and fills it through display.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ShareItemResource;

import java.util.List;

public class ShareItemsAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<ShareItemResource> shareItems;

    public ShareItemsAdapter(Context context, List<ShareItemResource> shareItems) {
        inflater = LayoutInflater.from(context);
        this.shareItems = shareItems;
    }

    @Override
    public int getCount() {
        return shareItems.size();
    }

    @Override
    public ShareItemResource getItem(int position) {
        return shareItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The share_item layout's root must itself be a TextView, because the row is cast to
            // one below.
            convertView = inflater.inflate(R.layout.share_item, parent, false);
        }
        ShareItemResource shareItemRes = getItem(position);
        display((TextView) convertView, shareItemRes.getIconResId(), shareItemRes.getTitleResId());
        return convertView;
    }

    private void display(TextView view, int iconResId, int textResId) {
        view.setText(textResId);
        // Only the top slot gets a drawable, and zeros clear the other three sides; the tag keeps
        // the title resource id for code that reads it.
        view.setCompoundDrawablesWithIntrinsicBounds(0, iconResId, 0, 0);
        view.setTag(textResId);
    }
}
