/*
 * Lists choices as radio buttons through a subclass adapter and maps the tapped position to a
 * value of type T with a ValueConverter. That value goes to onSelected, and then the dialog
 * closes. It also listens for OnDestroyEvent through the given EventManager and dismisses itself
 * if it is still showing then.
 */
package com.qualeto.android.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.ThemeContext;
import com.qualeto.android.controller.adapter.RadioSelectionDialogAdapter;
import com.qualeto.android.util.Constants;

import roboguice.activity.event.OnDestroyEvent;
import roboguice.event.EventListener;
import roboguice.event.EventManager;

public abstract class RadioSelectionDialog<T> extends Dialog implements AdapterView.OnItemClickListener,
        EventListener<OnDestroyEvent> {

    public interface ValueConverter<E> {

        E fromPosition(int position);
    }

    public static class EnumConverter<E extends Enum<E>> implements ValueConverter<E> {

        private Class<E> clazz;

        public EnumConverter(Class<E> clazz) {
            this.clazz = clazz;
        }

        @Override
        public E fromPosition(int position) {
            // Position equals enum ordinal: for an enum with constants A, B and C, position 1
            // yields B, and a position past the last constant throws.
            return clazz.getEnumConstants()[position];
        }
    }


    private RadioSelectionDialogAdapter<T> adapter;
    private CharSequence title;
    private TextView titleView;

    private ValueConverter<T> converter;

    /**
     * Stored so that a show(int) before onCreate still reaches the adapter once onCreate creates
     * it.
     */
    private int initPosition;

    public RadioSelectionDialog(Context context, CharSequence title, ValueConverter<T> converter,
            EventManager eventManager) {
        super(context,
                ((ThemeContext) context).themeMode().isDayMode() ? R.style.RadioSelectionDialog
                        : R.style.RadioSelectionDialogNight);
        this.title = title;
        this.converter = converter;
        // Registering here ties the dialog to the activity's destroy event, so a dialog still
        // showing at that point is dismissed.
        eventManager.registerObserver(OnDestroyEvent.class, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selection_dialog);
        setCanceledOnTouchOutside(true);
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(title);
        ListView selectionList = (ListView) findViewById(R.id.selection_list);
        adapter = getAdapter();
        selectionList.setAdapter(adapter);
        adapter.setInitPosition(initPosition);
        selectionList.setOnItemClickListener(this);

        WindowManager.LayoutParams layoutparams = getWindow().getAttributes();
        layoutparams.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * Constants.DIALOG_WIDTH_RATIO);
    }

    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
        // Before onCreate only the stored title changes, and onCreate applies it later.
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only visible rows exist as children, so child i stands for position first + i: with
        // first at 3 and a tap on position 5, child 2 is checked and the rest are unchecked. Every
        // child must be a RadioButton for the cast to succeed.
        int size = parent.getChildCount();
        int first = parent.getFirstVisiblePosition();

        for (int i = 0; i < size; i++) {
            ((RadioButton) parent.getChildAt(i)).setChecked(first + i == position);
        }
        // The choice is reported before the dialog closes.
        onSelected(converter.fromPosition(position));
        dismiss();
    }

    public void show(int initPosition) {
        this.initPosition = initPosition;
        // On a later show the adapter already exists and is updated directly; on the first show,
        // onCreate applies the stored value.
        if (adapter != null) {
            adapter.setInitPosition(initPosition);
        }
        show();
    }

    @Override
    public void onEvent(OnDestroyEvent event) {
        if (isShowing()) {
            dismiss();
        }
    }

    protected abstract RadioSelectionDialogAdapter<T> getAdapter();

    protected abstract void onSelected(T selected);
}
