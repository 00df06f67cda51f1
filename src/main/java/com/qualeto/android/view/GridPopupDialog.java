/*
 * A popup menu that lays out its items, given as Integer resource ids, in one grid row with a
 * small triangle pointer above or below. Placement, gravity, margin and item width come from the
 * theme's GridPopupDialog styleable attributes. The window width is the item width times the item
 * count, capped to the screen width minus twice dip_10. show(View) places the dialog above the
 * anchor.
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
import com.qualeto.android.controller.activity.ThemeContext;
import com.qualeto.android.controller.adapter.GridPopupDialogAdapter;
import com.qualeto.android.controller.adapter.PopupDialogAdapter;

import java.util.List;

import roboguice.event.EventManager;

public abstract class GridPopupDialog extends BasePopupDialog<Integer> {
    protected Resources res;
    private List<Integer> itemResIds;

    public GridPopupDialog(Context context, int theme, List<Integer> itemResIds, EventManager eventManager) {
        super(context, theme, eventManager);
        this.itemResIds = itemResIds;
        res = context.getResources();
    }

    @Override
    protected void initPopupDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout content = (LinearLayout) inflater.inflate(R.layout.dialog_grid_popup, null);
        GridView menuGrid = (GridView) content.findViewById(R.id.menu_grid);

        ImageView triangle = new ImageView(getContext());
        // The TypedArray stays open through the window setup below and is recycled only after its
        // last read.
        TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(R.styleable.GridPopupDialog);

        boolean isAbove = typedArray.getBoolean(R.styleable.GridPopupDialog_iconIsAbove, false);
        if (isAbove) {
            //指向上的小图片
            triangle.setImageResource(((ThemeContext) context).themeMode().isDayMode() ? R.drawable.grid_popup_triangle_above : R.drawable.grid_popup_triangle_above_night);
        } else {
            //指向下的小图片
            triangle.setImageResource(((ThemeContext) context).themeMode().isDayMode() ? R.drawable.grid_popup_triangle_below : R.drawable.grid_popup_triangle_below_night);
        }
        // Index 0 puts the triangle before all existing children; index 1 puts it after the first
        // existing child.
        content.addView(triangle, isAbove ? 0 : 1);
        // After addView, LinearLayout has assigned default params to the triangle, so they can be
        // read and adjusted here.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) triangle.getLayoutParams();
        layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = typedArray.getInt(R.styleable.GridPopupDialog_android_gravity, Gravity.CENTER);
        //右边距
        layoutParams.rightMargin = typedArray.getDimensionPixelSize(R.styleable.GridPopupDialog_iconMarginRight, 0);
        triangle.setLayoutParams(layoutParams);
        setContentView(content);

        PopupDialogAdapter<Integer> adapter = createAdapter();
        menuGrid.setAdapter(adapter);
        // One column per item keeps every item in a single row.
        menuGrid.setNumColumns(adapter.getCount());
        menuGrid.setOnItemClickListener(getItemClickListener());

        Window window = getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        //设置对话框宽度为item宽度之和
        int dialogWidth = typedArray.getDimensionPixelSize(R.styleable.GridPopupDialog_itemWidth, 0) * adapter.getCount();
        int screenWidth = res.getDisplayMetrics().widthPixels
                - res.getDimensionPixelSize(R.dimen.dip_10) * 2;
        //如果宽度超过了屏幕宽度就默认成屏幕宽度
        if (dialogWidth > screenWidth) {
            dialogWidth = screenWidth;
        }
        windowParams.width = dialogWidth;
        windowParams.gravity = typedArray.getInt(R.styleable.GridPopupDialog_android_gravity, Gravity.CENTER);
        typedArray.recycle();
    }

    @Override
    protected PopupDialogAdapter<Integer> createAdapter() {
        return new GridPopupDialogAdapter(context, itemResIds);
    }

    /**
     * x and y are set on the window attributes before show() and are read as offsets relative to
     * the window gravity.
     */
    protected void show(int x, int y) {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.x = x;
        layoutParams.y = y;
        show();
    }

    public void show(View anchorView) {
        int[] loc = new int[2];
        anchorView.getLocationOnScreen(loc);
        // y is the anchor's top minus one and a half item heights. With the anchor at 800 and an
        // item height of 100, y = 800 - 300/2 = 650 (integer arithmetic).
        show(0, loc[1] - anchorView.getContext().getResources().getDimensionPixelSize(R.dimen.grid_popup_item_height) * 3 / 2);
    }
}
