/*
 * Builds one full-size ImageView per image resource id when the ViewPager asks for a page, and
 * removes that view when the page is dropped. The view itself is the page key, which
 * isViewFromObject matches by identity. The page count follows the list size, and every index
 * reports the same indicator icon.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.viewpagerindicator.IconPagerAdapter;

import java.util.List;

/**
 * The pages of a guide: one image each, with the same indicator icon for every page.
 */
public class GuidePagerAdapter extends PagerAdapter implements IconPagerAdapter {
    private final Context context;
    private final List<Integer> imageResIds;
    private final int indicatorIconRes;

    public GuidePagerAdapter(Context context, List<Integer> imageResIds, int indicatorIconRes) {
        this.context = context;
        this.imageResIds = imageResIds;
        this.indicatorIconRes = indicatorIconRes;
    }

    @Override
    public int getCount() {
        return imageResIds.size();
    }

    @Override
    public int getIconResId(int index) {
        return indicatorIconRes;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A new view is made for each page, with no reuse; FIT_CENTER shows the whole image inside
        // the page, scaled with its aspect ratio kept.
        ImageView page = new ImageView(context);
        page.setScaleType(ImageView.ScaleType.FIT_CENTER);
        page.setImageResource(imageResIds.get(position));
        container.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the view instantiateItem returned for this position.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
