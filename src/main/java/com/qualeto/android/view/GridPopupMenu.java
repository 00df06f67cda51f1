/*
 * Popup menu that lays its items out in a single-row grid, with a small triangle pointing at the
 * view that opened it. initPopupMenu reads gravity, margin and cell-width settings from the
 * theme's GridPopupMenu styleable, builds the layout and sizes the window from the item count. The
 * show overloads set the window offset before showing.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.GridPopupMenuAdapter;
import com.qualeto.android.controller.adapter.PopupMenuAdapter;

import java.util.List;

import roboguice.event.EventManager;

public abstract class GridPopupMenu extends
		BasePopupMenu<Integer> {

	/**
	 * Menu entries handed to the adapter in createAdapter; their count sets both the column count
	 * and the window width.
	 */
	private List<Integer> menuResIds;
	protected android.content.res.Resources res;

	public GridPopupMenu(Context context, int styleResId,
			List<Integer> menuResIds, EventManager eventManager) {
		super(context, styleResId, eventManager);
		this.menuResIds = menuResIds;
		res = context.getResources();
	}

	@Override
	protected void initPopupMenu() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		LinearLayout container = (LinearLayout) inflater.inflate(
				R.layout.dialog_menu_grid, null);
		GridView gridView = (GridView) container.findViewById(R.id.menu_grid);

		// add indicator triangle to popup menu
		ImageView triangle = new ImageView(getContext());
		TypedArray attr =
				getContext().getTheme().obtainStyledAttributes(
						R.styleable.GridPopupMenu);
		// Styleable indices used here: 0 is gravity, 1 the per-item width, 2 whether the triangle
		// sits above the grid, and 3 the triangle's right margin.
		boolean iconIsAbove = attr.getBoolean(2, false);
		triangle.setImageResource(iconIsAbove ? R.drawable.grid_popup_triangle_above
						: R.drawable.grid_popup_triangle_below);
		// Inserted as the first child when it sits above the grid, otherwise at index 1.
		container.addView(triangle, iconIsAbove ? 0 : 1);

		// addView without params gives the triangle generated LinearLayout params, which is why
		// this cast works only after the addView call.
		LinearLayout.LayoutParams p =
				(LinearLayout.LayoutParams) triangle.getLayoutParams();
		p.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		p.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		p.gravity = attr.getInt(0,
				Gravity.CENTER);
		p.rightMargin =
				attr.getDimensionPixelSize(3, 0);
		triangle.setLayoutParams(p);

		setContentView(container);

		// make grid column same number as item, display items in one line
		PopupMenuAdapter<Integer> adapter = createAdapter(getContext());
		gridView.setAdapter(adapter);
		// One column per item keeps every entry on a single line.
		gridView.setNumColumns(adapter.getCount());

		gridView.setOnItemClickListener(getItemClickListener());
		// set popup menu width according to the maximum screen width and item
		// count
		Window localWindow = getWindow();
		WindowManager.LayoutParams localLayoutParams = localWindow.getAttributes();
		// Item count times the themed item width, capped at screen width less twice dip_10. With 4
		// items of 120 px on a 720 px screen and dip_10 of 20 px, the width is 480 against a cap
		// of 680; 7 items would give 840, cut to 680.
		int width =
				adapter.getCount()
						* attr.getDimensionPixelSize(
								1, 0);
		Resources res = getContext().getResources();
		int maxWidth =
				res.getDisplayMetrics().widthPixels
						- res.getDimensionPixelSize(R.dimen.dip_10) * 2;
		if (width > maxWidth) {
			width = maxWidth;
		}
		localLayoutParams.width = width;
		localLayoutParams.gravity = attr.getInt(0,
				Gravity.CENTER);

		// Recycled only after the last read of attr, since a recycled TypedArray must not be read
		// again.
		attr.recycle();
	}

	/**
	 * create a PopupMenuAdapter according to menuResIds.
	 */
	@Override
	protected PopupMenuAdapter<Integer> createAdapter(Context context) {
		return new GridPopupMenuAdapter(context, menuResIds);
	}

	protected void show(int positionOnScreenX, int positionOnScreenY) {
		Window localWindow = getWindow();
		WindowManager.LayoutParams localLayoutParams =
				localWindow.getAttributes();
		// Offsets go into the window attributes before show, so the first layout already uses
		// them.
		localLayoutParams.x = positionOnScreenX;
		localLayoutParams.y = positionOnScreenY;
		show();
	}

	/**
	 * show the popup menu
	 * 
	 * @param view
	 *            the triangle in the popup menu will pointing to this view
	 */
	public void show(View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		// The horizontal offset is 0, and the window is raised 1.5 item heights above the view's
		// top on screen: an item height of 60 px and a view top of 500 give 500 - 180/2 = 410.
		show(
				0,
				location[1]
						- view.getContext().getResources()
								.getDimensionPixelSize(R.dimen.grid_popup_item_height) * 3
						/ 2);
	}
}
