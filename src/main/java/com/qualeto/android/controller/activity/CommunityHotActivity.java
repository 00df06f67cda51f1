/*
 * Shows one of three hot lists at a time, for articles, comments and users, in R.id.container. The
 * list is picked from a drop-down popup under the top bar title. Fragments are made once per class
 * and cached in a map. After recreation they are found again in the fragment manager by their
 * simple class name tag. Layout click handlers reach the showing list through currentFrag, cast to
 * the type that click expects. Opening an article is blocked by showingArticle until the article
 * activity returns.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.controller.adapter.TopBarPopupItemAdapter;
import com.qualeto.android.controller.fragment.ArticleInfoCreator;
import com.qualeto.android.controller.fragment.BaseCommunityHotFragment;
import com.qualeto.android.controller.fragment.CommunityHotArticleFragment;
import com.qualeto.android.controller.fragment.CommunityHotCommentFragment;
import com.qualeto.android.controller.fragment.CommunityHotUserFragment;
import com.qualeto.android.controller.fragment.Reloadable;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.TopBarPopupItem;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.ArticlePageFactory;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Utils;

import java.util.HashMap;
import java.util.Map;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

/**
 * Hot article, hot comment, hot user page.
 */
public class CommunityHotActivity extends TrackedRoboFragmentActivity {
    public static final String CACHE_FOLDERNAME = "community_hot";

    /**
     * switchCategory matches these items by equals; any item other than the first two maps to the
     * user list.
     */
    private static final TopBarPopupItem HOT_ARTICLE = new TopBarPopupItem("热门文章");
    private static final TopBarPopupItem HOT_COMMENT = new TopBarPopupItem("热门评论");
    private static final TopBarPopupItem HOT_USER = new TopBarPopupItem("用户排行榜");

    @InjectView(R.id.top_bar)
    private RelativeLayout topBar;
    @InjectView(R.id.top_bar_title)
    private TextView title;
    private TopBarPopupItemAdapter topBarPopupItemAdapter;
    /**
     * The popup list width, read from a dimension, is used to centre the popup under the top bar.
     */
    private int topBarPopupListWidth;
    private PopupWindow hotTypePopup;
    /**
     * Holds at most one fragment per class, so switching back to a list reuses its fragment and
     * its state.
     */
    private Map<Class<? extends Fragment>, Fragment> activeFragments;
    private Fragment currentFrag;
    @Inject
    private ArticlePageFactory articlePageFactory;
    @Inject
    private ActivityService activityService;
    /**
     * Set when an article opens and cleared in onActivityResult, so repeated taps open only one
     * article.
     */
    private boolean showingArticle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_community_hot);

        topBarPopupListWidth = getResources().getDimensionPixelSize(R.dimen.top_bar_popup_list_width);
        topBarPopupItemAdapter = new TopBarPopupItemAdapter(this);
        topBarPopupItemAdapter.add(HOT_ARTICLE);
        topBarPopupItemAdapter.add(HOT_COMMENT);
        topBarPopupItemAdapter.add(HOT_USER);

        activeFragments = new HashMap<Class<? extends Fragment>, Fragment>();
        // The hot article list is always the first one shown.
        switchCategory(HOT_ARTICLE);
    }

    @Override
    protected int getNightTheme() {
        return R.style.CommunityHotActivityNight;
    }

    public void clickOnBack(View view) {
        finish();
    }

    public void clickOnTitle(View view) {
        // The popup is built on the first title tap; later taps toggle it.
        if (hotTypePopup == null)
        initTopBarPopup();
        if (hotTypePopup.isShowing()) {
            hotTypePopup.dismiss();
        } else {
            // The x offset centres the list under the bar, e.g. a 720 px bar and a 300 px list
            // give (720 - 300) / 2 = 210; the y offset lifts it by 7 px.
            hotTypePopup.showAsDropDown(topBar, (topBar.getWidth() - topBarPopupListWidth) / 2, -7);
        }
    }

    /**
     * Casts currentFrag, so it expects the hot comment fragment to be the one showing.
     */
    public void clickOnLike(View view) {
        ((CommunityHotCommentFragment) currentFrag).getCommentHandler().clickOnLike((TextView) view);
    }

    public void clickOnComment(View view) {
        ((CommunityHotCommentFragment) currentFrag).getCommentHandler().clickOnComment(view);
    }

    public void clickOnUser(View view) {
        UserActivity.startFrom(this, (String) view.getTag());
    }

    public void viewFullArticle(View view) {
        if (!showingArticle) {
            showingArticle = true;
            // The view's tag holds the row index that the current fragment turns into an
            // ArticleInfo.
            int index = (Integer) view.getTag();
            ArticleInfoCreator frag = (ArticleInfoCreator) currentFrag;
            ArticleInfo articleInfo = frag.createArticleInfo(index);
            // The article page is loaded before ArticleActivity starts. Its intent is built from
            // the root activity, while this activity starts it and receives the result.
            articlePageFactory.get().load(articleInfo);
            Intent intent = ArticleActivity.createDefaultIntent(activityService.getRootActivity(), articleInfo);
            // The request code is cast to short here and matched with the same cast in
            // onActivityResult.
            startActivityForResult(intent, (short) R.id.request_code_article_activity);
        }
    }

    public void clickOnArticleItemMenu(View view) {
        // The article fragment is fetched by class rather than through currentFrag.
        CommunityHotArticleFragment frag = (CommunityHotArticleFragment) getFragment(CommunityHotArticleFragment.class);
        frag.clickOnArticleItemMenu(view);
    }

    public void clickOnReload(View view) {
        ((Reloadable) currentFrag).reload();
    }

    private void initTopBarPopup() {
        ListView hotTypesList = (ListView) getLayoutInflater().inflate(R.layout.top_bar_popup_list, null);
        Utils.disableOverScroll(hotTypesList);
        hotTypesList.setAdapter(topBarPopupItemAdapter);
        hotTypesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TopBarPopupItem hotType = topBarPopupItemAdapter.getItem(position);
                // The list switches at once; the popup closes only after
                // POPUP_WINDOW_DELAY_DISMISS_IN_MS, through a Handler on the current thread's
                // looper.
                switchCategory(hotType);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hotTypePopup.dismiss();
                    }
                }, Constants.POPUP_WINDOW_DELAY_DISMISS_IN_MS);
            }

        });
        // Focusable popup; setting a background drawable together with setOutsideTouchable lets a
        // touch outside the list close it.
        hotTypePopup = new PopupWindow(hotTypesList, topBarPopupListWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        hotTypePopup.setBackgroundDrawable(new BitmapDrawable());
        hotTypePopup.setOutsideTouchable(true);
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T getFragment(Class<T> clazz) {
        // Lookup order: the cache, then the fragment manager by simple class name, then a new
        // instance from the no-argument constructor. Any fragment found or made is cached, and
        // reflection failures are rethrown unchecked.
        T frag = (T) activeFragments.get(clazz);
        if (frag == null) {
            frag = (T) getSupportFragmentManager().findFragmentByTag(clazz.getSimpleName());
            if (frag != null) {
                activeFragments.put(clazz, frag);
            } else {
                try {
                    frag = clazz.newInstance();
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                } catch (InstantiationException e) {
                    throw new RuntimeException(e);
                }
                activeFragments.put(clazz, frag);
            }
        }
        return frag;
    }

    private void switchCategory(TopBarPopupItem item) {
        title.setText(item.getName());
        Class<? extends Fragment> clazz;
        if (item.equals(HOT_ARTICLE))
            clazz = CommunityHotArticleFragment.class;
        else if (item.equals(HOT_COMMENT))
            clazz = CommunityHotCommentFragment.class;
        else
            clazz = CommunityHotUserFragment.class;
        Fragment frag = getFragment(clazz);
        // Only a fragment not yet added is committed; replace takes out whatever list the
        // container held.
        if (!frag.isAdded()) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.container, frag, clazz.getSimpleName());
            ft.commit();
        }
        // Updated right away, even though the transaction commits later.
        currentFrag = frag;
    }

    @Override
    protected void onDestroy() {
        // Closes the popup so its window does not outlive the activity.
        if (hotTypePopup != null)
            hotTypePopup.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // For hot list fragments the swipe detector is only tried while the fragment's current
        // item is 0. Other RoboFragments use the default dispatch, skipping both the detector and
        // tracking.
        if (currentFrag instanceof BaseCommunityHotFragment) {
            return (((BaseCommunityHotFragment) currentFrag).getCurrentItem() == 0
                    && activitySwitchDetector.onTouchEvent(ev)) || trackedDispatchTouchEvent(ev);
        } else if (currentFrag instanceof RoboFragment) {
            return super.dispatchTouchEvent(ev);
        } else {
            return trackedDispatchTouchEvent(ev);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the article request is handled, whatever the result code, and it clears the guard
        // set in viewFullArticle.
        switch (requestCode) {
            case (short) R.id.request_code_article_activity:
                showingArticle = false;
                break;
        }
    }

    public static void startFrom(Context context) {
        Intent intent = new Intent(context, CommunityHotActivity.class);
        // Started without a request code, so no result comes back.
        context.startActivity(intent);
    }
}
