/*
 * Bottom-anchored popup dialog that lists items of type T through an adapter supplied by the
 * subclass, with a day or night style picked from the context's theme.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.ThemeContext;
import com.qualeto.android.controller.adapter.PopupDialogAdapter;

import roboguice.event.EventManager;

public abstract class ListPopupDialog<T> extends BasePopupDialog<T> {

    private PopupDialogAdapter<T> adapter;


    /**
     * The context must implement ThemeContext; the style is fixed at construction, so a later
     * theme change does not affect this instance.
     */
    public ListPopupDialog(Context context, EventManager eventManager) {
        super(context,
                ((ThemeContext) context).themeMode().isDayMode() ? R.style.ListPopupDialog
                        : R.style.ListPopupDialogNight, eventManager);
    }

    @Override
    protected void initPopupDialog() {
        setContentView(R.layout.dialog_list_popup);

        Window localWindow = getWindow();
        WindowManager.LayoutParams localLayoutParams = localWindow.getAttributes();
        // Anchors the window to the bottom of the screen.
        localLayoutParams.gravity = Gravity.BOTTOM;
        localWindow.setAttributes(localLayoutParams);

        ListView listview = (ListView) findViewById(R.id.popup_list);
        adapter = createAdapter();
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(getItemClickListener());
        // Stretches the list to the full display width in pixels.
        listview.getLayoutParams().width = getContext().getResources().getDisplayMetrics().widthPixels;
    }

    protected void notifyDataSetChanged() {
        // The adapter exists only after initPopupDialog has run; before that this call does
        // nothing.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
