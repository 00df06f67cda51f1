/*
 * Shows the subscriptions of one category as pages in a ViewPager, with a tab indicator that has
 * two tabs each half the screen wide. The category arrives through the EXTRA_CATEGORY extra set by
 * startFrom, and onSaveInstanceState keeps it across recreation. Adding a subscription or
 * returning from preview updates the fragment for the page that was showing. Each such change sets
 * RESULT_OK, so the starting activity also sees it.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.google.inject.Inject;
import com.viewpagerindicator.TabPageIndicator;
import com.qualeto.android.R;
import com.qualeto.android.controller.adapter.IndicatorTabAdapter;
import com.qualeto.android.controller.adapter.SubscriptionFragmentAdapter;
import com.qualeto.android.controller.task.SubscriptionOperationTask;
import com.qualeto.android.model.domain.SubscriptionCategory;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.TopBar;
import com.qualeto.model.domain.mobile.MobileSubscriptionInfo;

import roboguice.inject.InjectView;

public class SubscriptionDetailActivity extends TrackedRoboFragmentActivity {
    public static final String EXTRA_CATEGORY = "category";

    @Inject
    private TopBar topBar;
    @Inject
    private DisplayMetrics displayMetrics;

    @InjectView(R.id.viewpager)
    private ViewPager viewPager;
    @InjectView(R.id.indicator)
    private TabPageIndicator indicator;
    private SubscriptionFragmentAdapter subscriptionFragmentAdapter;
    private SubscriptionCategory category;

    private SubscriptionOperationTask subscriptionOperationTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_detail);

        category = (SubscriptionCategory) Utils.getExtras(savedInstanceState, this).getSerializable(EXTRA_CATEGORY);

        topBar.setTitle(category.getDiaplayName());

        // Each tab is half the screen width, so on a 1080-pixel-wide display each of the two tabs
        // is 540 pixels wide.
        IndicatorTabAdapter tabAdapter = new IndicatorTabAdapter(this,
                new LinearLayout.LayoutParams(displayMetrics.widthPixels / 2, LinearLayout.LayoutParams.WRAP_CONTENT), 2);

        indicator.setTabAdapter(tabAdapter);

        subscriptionFragmentAdapter = new SubscriptionFragmentAdapter(getSupportFragmentManager(), category);
        viewPager.setAdapter(subscriptionFragmentAdapter);

        indicator.setViewPager(viewPager);

        // With only one page there is nothing to switch between, so the tabs are hidden.
        if (subscriptionFragmentAdapter.getCount() == 1) {
            indicator.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getNightTheme() {
        return R.style.SubscriptionDetailActivityNight;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored under the same key that onCreate reads, so a recreated activity gets its category
        // back.
        outState.putSerializable(EXTRA_CATEGORY, category);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 95:
                    // Updates the fragment on the current page, using the "subscribed" flag and
                    // "index" from the result, with -1 when the index is missing.
                    subscriptionFragmentAdapter.getItem(viewPager.getCurrentItem()).updateAdapter(
                            data.getBooleanExtra("subscribed", false),
                            data.getIntExtra("index", -1));
                    setResult(RESULT_OK);
                    break;
            }
        }

    }

    public void clickOnSubscription(View view) {
        SubscriptionPreviewActvity.startFrom(this, (MobileSubscriptionInfo) view.getTag(),
                (Integer) view.getTag(R.id.position_tag));
    }

    public void clickOnBack(View view) {
        finish();
    }

    public void clickOnAddSubscription(View view) {
        // The task is created once and reused for every later click.
        if (subscriptionOperationTask == null) {
            subscriptionOperationTask = new SubscriptionOperationTask(this) {
                private int currentIndex;

                @Override
                protected void onSuccess(final Void t) throws Exception {
                    super.onSuccess(t);
                    subscriptionFragmentAdapter.getItem(currentIndex).updateAndSaveSubscriptionInfos();
                    SubscriptionDetailActivity.this.setResult(RESULT_OK);
                }

                @Override
                public void execute(MobileSubscriptionInfo subscriptionInfo) {
                    // Records the page being shown when the click starts the task, so onSuccess
                    // refreshes that page even if the user swipes away before the request
                    // finishes.
                    currentIndex = viewPager.getCurrentItem();
                    super.execute(subscriptionInfo);
                }
            };
        }
        subscriptionOperationTask.execute((MobileSubscriptionInfo) view.getTag());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only on the first page does activitySwitchDetector see the event first. If it consumes
        // the event, it goes no further; otherwise, and on every other page, normal dispatch
        // handles it, so swipes between later pages still reach the ViewPager.
        return (viewPager.getCurrentItem() == 0 && activitySwitchDetector
                .onTouchEvent(ev)) ? true : trackedDispatchTouchEvent(ev);
    }

    public static void startFrom(Activity activity, SubscriptionCategory category) {
        Intent intent = new Intent(activity, SubscriptionDetailActivity.class);
        intent.putExtra(SubscriptionDetailActivity.EXTRA_CATEGORY, category);
        // Started for a result so SubscriptionCenterActivity can pass on the RESULT_OK this screen
        // sets.
        activity.startActivityForResult(intent, R.id.request_code_subscription_detail_activity);
    }
}
