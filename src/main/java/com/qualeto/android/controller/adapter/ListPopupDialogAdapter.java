/*
 * Lists the strings of one string-array resource in a popup dialog, one row per string in the
 * list_popup_item layout, showing each string unchanged as its display text.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;

import com.qualeto.android.commons.R;

import java.util.ArrayList;
import java.util.Arrays;

public class ListPopupDialogAdapter extends PopupDialogAdapter<String>
{
    public ListPopupDialogAdapter(Context context, int arrayResId)
    {
        super(context, new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(arrayResId))),
                R.layout.list_popup_item);
    }

    @Override
    protected String displayText(int position)
    {
        return getItem(position);
    }
}
