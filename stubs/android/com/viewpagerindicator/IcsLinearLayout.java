/*
 * Stand-in for IcsLinearLayout of the ViewPagerIndicator library 2.4.1 (com.viewpagerindicator),
 * whose other IconPageIndicator sources the build takes from the served apklib. Its own source does
 * not compile against API 35: its private hasDividerBeforeChildAt clashes with the protected one
 * LinearLayout has now. LinearLayout draws dividers itself since API 11, so this only reads the
 * divider attributes of the indicator's theme style into it.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.content.res.TypedArray;
import android.widget.LinearLayout;

class IcsLinearLayout extends LinearLayout {
    private static final int[] LL = new int[] {
        android.R.attr.divider,
        android.R.attr.showDividers,
        android.R.attr.dividerPadding,
    };

    public IcsLinearLayout(Context context, int themeAttr) {
        super(context);
        TypedArray a = context.obtainStyledAttributes(null, LL, themeAttr, 0);
        setDividerDrawable(a.getDrawable(0));
        setShowDividers(a.getInteger(1, SHOW_DIVIDER_NONE));
        setDividerPadding(a.getDimensionPixelSize(2, 0));
        a.recycle();
    }
}
