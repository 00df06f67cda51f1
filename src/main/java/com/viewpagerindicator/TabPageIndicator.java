package com.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.qualeto.android.view.TabView;

/**
 * The app's own tab indicator for a ViewPager: a row of tabs that a TabAdapter builds, one a page
 * with the pager adapter's page title. Tapping a tab shows its page; the tab of the page shown is
 * selected and scrolled into view.
 */
public class TabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    /**
     * Builds the tab views; each is added to the indicator with the layout params given here.
     */
    public static abstract class TabAdapter {
        protected Context context;
        private LinearLayout.LayoutParams tabLayoutParams;

        public TabAdapter(Context context, LinearLayout.LayoutParams tabLayoutParams) {
            this.context = context;
            this.tabLayoutParams = tabLayoutParams;
        }

        protected abstract TabView getView(int position, CharSequence pageTitle, int maxTabWidth);
    }

    private final LinearLayout tabLayout;
    private TabAdapter tabAdapter;
    private ViewPager viewPager;
    private int selectedIndex;
    private Runnable tabSelector;

    private final View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            viewPager.setCurrentItem(((TabView) view).getIndex());
        }
    };

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabLayout = new LinearLayout(context);
        tabLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setTabAdapter(TabAdapter tabAdapter) {
        this.tabAdapter = tabAdapter;
        if (viewPager != null) {
            notifyDataSetChanged();
        }
    }

    /**
     * The pager must have its adapter already.
     */
    public void setViewPager(ViewPager viewPager) {
        if (viewPager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        this.viewPager = viewPager;
        viewPager.setOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    /**
     * Builds the tabs again, e.g. after the titles the TabAdapter shows changed.
     */
    public void notifyDataSetChanged() {
        tabLayout.removeAllViews();
        PagerAdapter pagerAdapter = viewPager.getAdapter();
        int count = pagerAdapter.getCount();
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        // With many tabs each may take 40% of the width, with two each half, with one all of it.
        int maxTabWidth = count > 2 ? (int) (width * 0.4f) : count == 2 ? width / 2 : -1;
        for (int i = 0; i < count; i++) {
            TabView tabView = tabAdapter.getView(i, pagerAdapter.getPageTitle(i), maxTabWidth);
            tabView.setFocusable(true);
            tabView.setOnClickListener(tabClickListener);
            tabLayout.addView(tabView, new LinearLayout.LayoutParams(tabAdapter.tabLayoutParams));
        }
        selectTab(Math.min(viewPager.getCurrentItem(), count - 1));
        requestLayout();
    }

    private void selectTab(int index) {
        selectedIndex = index;
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            tabLayout.getChildAt(i).setSelected(i == index);
        }
        if (index < 0 || index >= tabLayout.getChildCount()) {
            return;
        }
        final View tabView = tabLayout.getChildAt(index);
        if (tabSelector != null) {
            removeCallbacks(tabSelector);
        }
        tabSelector = new Runnable() {
            @Override
            public void run() {
                smoothScrollTo(tabView.getLeft() - (getWidth() - tabView.getWidth()) / 2, 0);
                tabSelector = null;
            }
        };
        post(tabSelector);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (tabSelector != null) {
            removeCallbacks(tabSelector);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (position != selectedIndex) {
            selectTab(position);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
