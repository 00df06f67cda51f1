package com.qualeto.android.view;

import android.content.Context;
import android.view.View;

import com.qualeto.android.R;

import java.util.List;

import roboguice.event.EventManager;

public abstract class ReaderItemPopupDialog extends GridPopupDialog {

    protected int articleItemIndex;
    protected String articleId;

    public ReaderItemPopupDialog(Context context, List<Integer> itemResIds, EventManager eventManager) {
        super(context, R.style.PopupDialog_BottomRight, itemResIds, eventManager);
    }

    /**
     * Stores the article index and id for subclass actions. The popup is drawn above the view: x
     * is dip_3, y is the view's top minus 1.3 item heights. Example: top 800, item height 100
     * gives y = 670.
     */
    public void show(View view, int articleItemIndex, String articleId) {
        this.articleItemIndex = articleItemIndex;
        this.articleId = articleId;
        int[] location = new int[2];
        view.getLocationInWindow(location);
        show(res.getDimensionPixelSize(R.dimen.dip_3),
                (int) (location[1] - res.getDimensionPixelSize(R.dimen.grid_popup_item_height) * 1.3));
    }
}
