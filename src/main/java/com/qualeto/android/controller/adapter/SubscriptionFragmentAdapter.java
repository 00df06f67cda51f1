package com.qualeto.android.controller.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.qualeto.android.controller.fragment.SubscriptionFragment;
import com.qualeto.android.model.domain.SubscriptionCategory;
import com.qualeto.android.model.domain.SubscriptionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each pager page is one SubscriptionType of the category.
 */
public class SubscriptionFragmentAdapter extends FragmentPagerAdapter {

	private SubscriptionCategory category;
	private List<SubscriptionFragment> fragments;
	
	public SubscriptionFragmentAdapter(FragmentManager fm, SubscriptionCategory category) {
		super(fm);
		this.category = category;
		fragments = new ArrayList<SubscriptionFragment>(Collections.<SubscriptionFragment>nCopies(category.getTypes().size(), null));
	}

	@Override
	public SubscriptionFragment getItem(int position) {
		SubscriptionFragment fragment;
		// The fragment that the pager shows at this position (see instantiateItem), or a new one
		// while the pager has none there.
		if (fragments.get(position) == null){
			fragment = SubscriptionFragment.newInstance(category.getName() ,(SubscriptionType) category.getTypes().get(position));
		}else{
			fragment = (SubscriptionFragment)fragments.get(position);
		}
		return fragment;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// New or restored by the fragment manager, the page's fragment is the one getItem hands out.
		fragments.set(position, (SubscriptionFragment) super.instantiateItem(container, position));
		return fragments.get(position);
	}
	
	@Override
	public int getCount() {
		return category.getTypes().size();
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		// Assumes every entry of getTypes() is a SubscriptionType.
		return ((SubscriptionType) category.getTypes().get(position)).getName();
	}
}
