package com.qualeto.android.controller.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.qualeto.android.controller.fragment.SubscriptionFragment;
import com.qualeto.android.model.domain.SubscriptionCategory;
import com.qualeto.android.model.domain.SubscriptionType;

import java.util.ArrayList;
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
		fragments = new ArrayList<SubscriptionFragment>();
	}

	@Override
	public SubscriptionFragment getItem(int position) {
		SubscriptionFragment fragment;
		// Fragments are cached in the order they are first requested. A cached index only matches
		// its position if positions are first requested as 0, 1, 2, and so on.
		if (fragments.size() < category.getTypes().size()){
			fragment = SubscriptionFragment.newInstance(category.getName() ,(SubscriptionType) category.getTypes().get(position));
			fragments.add(fragment);
		}else{
			fragment = (SubscriptionFragment)fragments.get(position);
		}
		return fragment;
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
