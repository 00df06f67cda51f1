package com.qualeto.android.controller.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.qualeto.android.controller.fragment.CommentListFragment;
import com.qualeto.android.model.domain.CommentListType;

/**
 * The comment list pages of one article, one a CommentListType, in its order. getItem gives the
 * fragment the pager shows for a page (the one the fragment manager keeps under the pager's tag
 * for it), so that the activity reaches the live lists through it; a page the pager has not added
 * yet gets a new fragment, kept until the pager adds it.
 */
public class CommentFragmentAdapter extends FragmentPagerAdapter {
    private final FragmentManager fragmentManager;
    private final int viewPagerId;
    private final String itemId;
    private final CommentListFragment[] newFragments = new CommentListFragment[CommentListType.values().length];

    public CommentFragmentAdapter(FragmentManager fragmentManager, int viewPagerId, String itemId) {
        super(fragmentManager);
        this.fragmentManager = fragmentManager;
        this.viewPagerId = viewPagerId;
        this.itemId = itemId;
    }

    @Override
    public CommentListFragment getItem(int position) {
        // FragmentPagerAdapter adds each page's fragment under this tag.
        CommentListFragment fragment = (CommentListFragment) fragmentManager.findFragmentByTag("android:switcher:"
                + viewPagerId + ":" + position);
        if (fragment == null) {
            if (newFragments[position] == null) {
                newFragments[position] = CommentListFragment.newInstance(CommentListType.values()[position], itemId);
            }
            fragment = newFragments[position];
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return CommentListType.values().length;
    }
}
