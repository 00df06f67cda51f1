/*
 * Holds the option labels and one checked position. getView checks only the row whose position
 * equals initPosition, so at most one row is checked. initPosition starts at 0, so the first
 * option is checked until setInitPosition runs, and a position outside 0 to length minus 1 leaves
 * no row checked. The item id is the position itself.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import com.qualeto.android.commons.R;

/**
 * The rows of a RadioSelectionDialog: one RadioButton an option, the one at the initial position
 * checked. T is the type the dialog maps the chosen position to.
 */
public class RadioSelectionDialogAdapter<T> extends BaseAdapter {
    private final LayoutInflater inflater;
    private final String[] options;
    private int initPosition;

    public RadioSelectionDialogAdapter(Context context, String[] options) {
        this.inflater = LayoutInflater.from(context);
        this.options = options;
    }

    public void setInitPosition(int initPosition) {
        this.initPosition = initPosition;
        // The shown rows redraw, so the check moves at once.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return options.length;
    }

    @Override
    public String getItem(int position) {
        return options[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, so its text and check state are set again each time. For
        // example, after setInitPosition(2) with four options, rows 0, 1 and 3 are unchecked and
        // row 2 is checked.
        RadioButton button = (RadioButton) (convertView != null ? convertView
                : inflater.inflate(R.layout.radio_selection_item, parent, false));
        button.setText(options[position]);
        button.setChecked(position == initPosition);
        return button;
    }
}
