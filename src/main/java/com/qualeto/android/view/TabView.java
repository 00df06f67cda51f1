package com.qualeto.android.view;

import android.content.Context;
import android.widget.RelativeLayout;

import com.qualeto.android.R;

/**
 * One tab of a TabPageIndicator: it knows its page index, takes the theme's tab style and is never
 * wider than maxTabWidth (when that is above 0). Subclasses show the selection in setSelected.
 */
public class TabView extends RelativeLayout {
    private final int index;
    private final int maxTabWidth;

    public TabView(Context context, int index, int maxTabWidth) {
        super(context, null, R.attr.vpiTabPageIndicatorStyle);
        this.index = index;
        this.maxTabWidth = maxTabWidth;
    }

    public int getIndex() {
        return index;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (maxTabWidth > 0 && getMeasuredWidth() > maxTabWidth) {
            super.onMeasure(MeasureSpec.makeMeasureSpec(maxTabWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }
}
