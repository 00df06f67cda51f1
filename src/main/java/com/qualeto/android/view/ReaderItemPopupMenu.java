/*
 * Grid popup menu for one article item. It remembers the item's index and id for subclass click
 * handling and opens with the bottom-right popup style.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.view.View;

import com.qualeto.android.R;
import com.qualeto.android.model.domain.SkinMode;

import java.util.List;

import roboguice.event.EventManager;

/**
 * a popup menu attached to an article reader item.
 * 
 */
public abstract class ReaderItemPopupMenu extends GridPopupMenu {
	protected String articleId;
	protected int articleItemIndex;

	public ReaderItemPopupMenu(Context context, SkinMode skinMode, List<Integer> menuResIds,
			EventManager eventManager) {
		super(context, R.style.PopupDialog_BottomRight, menuResIds, eventManager);
	}

	/**
	 * @param view
	 *            the clicked view
	 */
	public void show(View view, int articleItemIndex, String articleId) {
		this.articleItemIndex = articleItemIndex;
		this.articleId = articleId;
		int[] coor = new int[2];
		view.getLocationInWindow(coor);
		// The x offset is dip_3, and the window sits 1.3 item heights above the view's top in its
		// window, truncated: a 60 px item at top 500 gives 500 - 78 = 422.
		show(res.getDimensionPixelSize(R.dimen.dip_3),
				(int) (coor[1] - view.getContext().getResources()
						.getDimensionPixelSize(R.dimen.grid_popup_item_height) * 1.3));
	}
}
