/*
 * Base dialog for popup menus. Subclasses build the content in initPopupMenu, which runs from
 * onCreate, supply an adapter, and handle taps in onMenuItemClicked, after which the menu
 * dismisses itself. Each instance observes the activity's destroy event, so a menu still showing
 * is closed along with its activity.
 */
package com.qualeto.android.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.qualeto.android.controller.adapter.PopupMenuAdapter;
import com.qualeto.android.model.domain.SkinMode;

import roboguice.activity.event.OnDestroyEvent;
import roboguice.event.EventListener;
import roboguice.event.EventManager;

public abstract class BasePopupMenu<T> extends Dialog implements
		EventListener<OnDestroyEvent> {

	protected SkinMode skinMode;

	public BasePopupMenu(Context context, int theme, EventManager eventManager) {
		super(context, theme);
		eventManager.registerObserver(OnDestroyEvent.class, this);
	}

	public BasePopupMenu(Context context, SkinMode skinMode,
			int nightModeStyle, int dayModeStyle, EventManager eventManager) {
		// Any skin mode other than NIGHT, including null, picks the day style. skinMode is
		// assigned only after the delegated constructor returns, and it stays null when the
		// three-argument constructor is used.
		this(context, skinMode != SkinMode.NIGHT ?
				dayModeStyle : nightModeStyle, eventManager);
		this.skinMode = skinMode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCanceledOnTouchOutside(true);
		initPopupMenu();
	}

	protected AdapterView.OnItemClickListener getItemClickListener() {
		return new AdapterView.OnItemClickListener() {
			// Passes the list position, not the row id.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onMenuItemClicked(view, position);
				dismiss();
			}
		};
	}

	@SuppressWarnings("unchecked")
	public T getTagContent(View view) {
		return (T) view.getTag();
	}

	protected abstract void initPopupMenu();

	protected abstract PopupMenuAdapter<T> createAdapter(Context context);

	protected abstract void onMenuItemClicked(View view, int elementId);

	public void onEvent(OnDestroyEvent event) {
		if (isShowing()) {
			dismiss();
		}
	}
}
