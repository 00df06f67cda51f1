/*
 * Shows a swipeable three-page guide of account-creation images with an icon indicator that
 * follows the visible page, wiring up the injected pager and indicator once the activity exists.
 */
package com.qualeto.android.controller.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.IconPageIndicator;
import com.qualeto.android.R;
import com.qualeto.android.controller.adapter.GuidePagerAdapter;
import com.qualeto.android.util.Utils;

import java.util.Arrays;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class AccountCreationFragment extends RoboFragment {

  @InjectView(R.id.view_pager)
  private ViewPager viewPager;

  @InjectView(R.id.indicator)
  private IconPageIndicator pageIndicator;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_account_creation, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Utils.disableOverScroll(viewPager);

    // Pages appear in list order: guide 1, then 2, then 3; the circle drawable is handed to the
    // adapter alongside the page images.
    GuidePagerAdapter adapter =
        new GuidePagerAdapter(getActivity(), Arrays.asList(R.drawable.account_creation_guide_1,
            R.drawable.account_creation_guide_2, R.drawable.account_creation_guide_3),
            R.drawable.ic_circle_indicator);

    viewPager.setAdapter(adapter);
    // The indicator reads its pages from the pager's adapter, so it is attached only after
    // setAdapter.
    pageIndicator.setViewPager(viewPager);
  }

  /**
   * Returns the zero-based index of the guide page on screen, 0 to 2 for the three pages.
   */
  public int getCurrnetItem() {
    return viewPager.getCurrentItem();
  }
}
