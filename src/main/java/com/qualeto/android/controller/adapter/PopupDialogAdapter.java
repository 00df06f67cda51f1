/*
 * Base for simple popup-list adapters: it hands the list to ArrayAdapter and renders each entry
 * into a caller-chosen layout, leaving subclasses only to say which text a position shows.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.qualeto.android.commons.R;

import java.util.List;

public abstract class PopupDialogAdapter<T> extends ArrayAdapter<T> {
    private LayoutInflater mInflater;
    private int layoutResId;

    public PopupDialogAdapter(Context context, List<T> objects, int layoutResId) {
        // Resource 0 is passed because getView does its own inflation and never uses
        // ArrayAdapter's default row view.
        super(context, 0, objects);
        mInflater = LayoutInflater.from(context);
        this.layoutResId = layoutResId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call and convertView is not reused; the layout must
        // contain a TextView with id item_name, whose tag then holds the item itself.
        View view = mInflater.inflate(layoutResId, null);
        TextView textView = (TextView) view.findViewById(R.id.item_name);
        textView.setText(displayText(position));
        textView.setTag(getItem(position));
        return view;
    }

    abstract protected String displayText(int position);

}
