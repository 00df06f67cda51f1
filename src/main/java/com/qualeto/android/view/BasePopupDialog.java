/*
 * A base dialog for popup menus that closes itself when its owning activity is destroyed. It
 * registers for OnDestroyEvent in the constructor, and onCreate enables cancel-on-outside-touch
 * before calling the subclass's initPopupDialog. A click on a list item first goes to
 * onPopupItemClicked and then dismisses the dialog.
 */
package com.qualeto.android.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.qualeto.android.controller.adapter.PopupDialogAdapter;

import roboguice.activity.event.OnDestroyEvent;
import roboguice.event.EventListener;
import roboguice.event.EventManager;

public abstract class BasePopupDialog<T> extends Dialog implements EventListener<OnDestroyEvent> {
    protected Context context;

    public BasePopupDialog(Context context, int theme, EventManager eventManager) {
        super(context, theme);
        this.context = context;
        eventManager.registerObserver(OnDestroyEvent.class, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(true);
        initPopupDialog();
    }


    protected abstract void initPopupDialog();

    protected abstract PopupDialogAdapter<T> createAdapter();

    protected abstract void onPopupItemClicked(View convertView, int position);

    protected AdapterView.OnItemClickListener getItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onPopupItemClicked(view, position);
                dismiss();
            }
        };
    }

    /**
     * This is an unchecked cast. If the view's tag is not a T, the ClassCastException appears
     * where the caller uses the result.
     */
    public T getTagContent(View convertView) {
        return (T) convertView.getTag();
    }

    @Override
    public void onEvent(OnDestroyEvent event) {
        // Dismisses only while showing, so an OnDestroyEvent for a closed dialog does nothing.
        if (isShowing()) {
            dismiss();
        }
    }
}
