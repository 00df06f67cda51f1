/*
 * Shows one item's comments on two swipeable pages, Weibo and QUALETO, under a tab strip that
 * shows each page's comment count. The item id and both counts come in as extras, are saved again
 * in onSaveInstanceState, and are read back in onCreate. Deleting a site comment, liking one, or
 * posting a new one through CommentActivity updates the QUALETO fragment's list adapter and its
 * load task's total. The tab count and indicator are then refreshed from that total. Leaving by
 * the back button, the back key or a right fling returns the latest totals to the caller as a
 * RESULT_OK intent.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.viewpagerindicator.TabPageIndicator;
import com.qualeto.android.R;
import com.qualeto.android.controller.BaseCommentHandler;
import com.qualeto.android.controller.CommentHandler;
import com.qualeto.android.controller.PromptHandler;
import com.qualeto.android.controller.adapter.CommentFragmentAdapter;
import com.qualeto.android.controller.adapter.CommentTabAdapter;
import com.qualeto.android.controller.adapter.SiteCommentListAdapter;
import com.qualeto.android.controller.fragment.CommentListFragment;
import com.qualeto.android.controller.task.LoadCommentsTask;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.model.domain.CommentListType;
import com.qualeto.android.model.domain.Order;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.GridPopupDialog;
import com.qualeto.model.domain.mobile.MobileComment;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileSinaComment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.BooleanUtils;

import roboguice.event.EventManager;
import roboguice.inject.InjectView;

/**
 * Comment page, with scrollable QUALETO, SINA comment page.
 * This activity is both a content container for two fragments, and controller layer for comment manipulation.
 */
public class CommentFragmentActivity extends TrackedRoboFragmentActivity {
    /**
     * The tab strip takes its tabs from commentTabAdapter and follows the pager once setViewPager
     * links them.
     */
    @InjectView(R.id.indicator)
    private TabPageIndicator indicator;
    @InjectView(R.id.viewpager)
    private ViewPager viewPager;

    @Inject
    private UserService userService;
    @Inject
    private PromptHandler promptHandler;
    @Inject
    private EventManager eventManager;
    @Inject
    private LoadUserDetailInfoTask loadUserDetailInfoTask;
    @Inject
    private ContextToast contextToast;

    private CommentTabAdapter commentTabAdapter;
    private CommentFragmentAdapter commentFragmentAdapter;

    /**
     * Comes from the launching intent or from saved state, and is passed on to the fragments and
     * to CommentActivity.
     */
    private String itemId;
    /**
     * Counts are kept as Long because they are read with getSerializable; back() may overwrite
     * them with totals loaded by the fragments.
     */
    private Long numUsersCommentIt;
    private Long numWeiboCommentIt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_comment_fragment);

        // Reads the same three keys that startFrom and onSaveInstanceState write.
        Bundle extras = Utils.getExtras(savedInstanceState, this);
        itemId = extras.getString("itemId");
        numUsersCommentIt = (Long) extras.getSerializable("numUsersCommentIt");
        numWeiboCommentIt = (Long) extras.getSerializable("numWeiboCommentIt");

        // Counts are passed in Weibo, QUALETO order; each tab count is later updated through
        // setCommentCount with a CommentListType.
        commentTabAdapter = new CommentTabAdapter(this, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT),
                Arrays.asList(numWeiboCommentIt, numUsersCommentIt));
        indicator.setTabAdapter(commentTabAdapter);
        // getItem with a CommentListType ordinal is used throughout to reach a page's fragment,
        // its list adapter and its load task.
        commentFragmentAdapter = new CommentFragmentAdapter(getSupportFragmentManager(), viewPager.getId(), itemId);
        viewPager.setAdapter(commentFragmentAdapter);
        // Linked only after the pager has its adapter, so swiping and tab taps stay in step.
        indicator.setViewPager(viewPager);

        // if weibo comment total number is not 0, we choose to show it first
        viewPager.setCurrentItem(numWeiboCommentIt == 0 && numUsersCommentIt != 0 ? CommentListType.QUALETO.ordinal() : CommentListType.WEIBO.ordinal());
    }

    private CommentHandler commentHandler;
    /**
     * Built lazily on first use and cleared in onDestroy. Deletes and site likes always act on the
     * QUALETO page.
     */
    private CommentHandler getCommentHandler() {
        if (commentHandler == null) {
            commentHandler = new CommentHandler(this, userService, eventManager, loadUserDetailInfoTask,
                    new BaseCommentHandler.CommentOperationCallback() {
                        @Override
                        public void onCommentDeleted(String commentId) {
                            // Deletes only touch the QUALETO page, whose adapter is cast to
                            // SiteCommentListAdapter so the row can be removed locally without a
                            // reload.
                            CommentListFragment frag = commentFragmentAdapter.getItem(CommentListType.QUALETO.ordinal());
                            ((SiteCommentListAdapter) frag.getCommentListAdapter()).removeComment(commentId);
                            // The total drops by one and the tab shows the new value, e.g. 3
                            // becomes 2; when it reaches 0 the empty-list hint is shown.
                            frag.getLoadCommentsTask().updateTotalBy(-1);
                            commentTabAdapter.setCommentCount(CommentListType.QUALETO, frag.getLoadCommentsTask().getTotal());
                            indicator.notifyDataSetChanged();
                            if (frag.getLoadCommentsTask().getTotal() == 0) {
                                frag.getNoCommentHint().setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onCommentLiked(MobileCommentDetail commentDetail) {
                            // The flag is flipped first, so the count moves by +1 when now liked
                            // and by -1 when now unliked; e.g. 5 likes and not liked becomes liked
                            // with 6.
                            commentDetail.setLikedByLogin(!commentDetail.isLikedByLogin());
                            commentDetail.setLikeCount(commentDetail.getLikeCount() + BooleanUtils.toInteger(commentDetail.isLikedByLogin(), 1, -1));
                            commentFragmentAdapter.getItem(CommentListType.QUALETO.ordinal()).getCommentListAdapter().notifyDataSetChanged();
                        }

                        @Override
                        public void onWeiboCommentLiked(MobileSinaComment comment) {
                            // For Weibo comments only the list is redrawn; the comment object is
                            // not changed here.
                            commentFragmentAdapter.getItem(CommentListType.WEIBO.ordinal()).getCommentListAdapter().notifyDataSetChanged();
                        }
                    });
        }
        return commentHandler;
    }

    public void clickOnSort(View view){
        // The view's tag holds the order to apply on this tap; a null tag falls back to TIME_DESC.
        // First tap: TIME_DESC is applied and the tag becomes HOT_DESC, so the next tap applies
        // HOT_DESC and taps alternate.
        Order ord = (Order) view.getTag();
        if (ord == null)                  // Order must not be null, otherwise Order.getImageResId() will throw exception
            ord = Order.TIME_DESC;
        view.setTag(ord == Order.HOT_DESC ? Order.TIME_DESC : Order.HOT_DESC);
        ((ImageView) view).setImageResource(themeMode.isDayMode() ? ord.getImageResId() : ord.getImageNightResId());
        // Reloads the page that is showing, not always the QUALETO page.
        commentFragmentAdapter.getItem(viewPager.getCurrentItem()).getLoadCommentsTask().execute(ord, true);
    }

    public void clickOnComment(View view) {
        // On the Weibo page the row's tag is a MobileSinaComment and a repost/copy popup is shown;
        // on the QUALETO page the tap goes to the shared comment handler.
        if (viewPager.getCurrentItem() == CommentListType.WEIBO.ordinal()) {
            final MobileSinaComment detail = (MobileSinaComment) view.getTag();
            final List<Integer> itemResIds = new ArrayList<Integer>();
            itemResIds.add(R.string.grid_popup_item_name_repost);
            itemResIds.add(R.string.grid_popup_item_name_copy);
            GridPopupDialog dialog = new GridPopupDialog(this, R.style.PopupDialog_BottomMiddle, itemResIds, eventManager) {
                @Override
                protected void onPopupItemClicked(View view, int position) {
                    // Popup items are told apart by their string resource id, read back with
                    // getTagContent.
                    if (getTagContent(view) == R.string.grid_popup_item_name_repost) {
                        // Repost opens CommentActivity for this item, prefilled with the Weibo
                        // comment's author names and text.
                        CommentActivity.startFrom(CommentFragmentActivity.this, itemId, detail.getQualetoScreenName(), detail.getContent(),
                                detail.getWeiboName());
                    } else if (getTagContent(view) == R.string.grid_popup_item_name_copy) {
                        // Uses the text-only android.text.ClipboardManager, so only the comment
                        // text is copied.
                        ClipboardManager cbm = (ClipboardManager) CommentFragmentActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                        cbm.setText(detail.getContent());
                        contextToast.show(R.string.toast_copy_text, Toast.LENGTH_SHORT);
                    }
                }
            };
            // The popup is anchored to the comment text view inside the tapped row.
            dialog.show(view.findViewById(R.id.comment_content));
        } else {
            getCommentHandler().clickOnComment(view);
        }
    }

    public void clickOnLike(View view) {
        getCommentHandler().clickOnLike((TextView) view);
    }

    public void clickOnUser(View view) {
        // The tag holds the user's screen name; rows without one do nothing.
        String screenName = (String) view.getTag();
        if (screenName != null)
            UserActivity.startFrom(this, screenName);
    }

    public void comment(View view) {
        CommentActivity.startFrom(this, itemId);
    }

    public void clickOnBack(View view) {
        // When show returns true, the activity stays open; otherwise it leaves at once.
        if (!promptHandler.show(R.id.show_comment_fling_right_prompt, R.drawable.prompt_fling_right,
                PromptHandler.FlingDirection.RIGHT)) {
            back();
        }
    }

    public void back() {
        Intent intent = new Intent(this, ArticleActivity.class);
        // A loaded total replaces the incoming count only when the task exists and the total is
        // non-zero. E.g. passed 4 with loaded 0 keeps 4; loaded 7 sends 7.
        LoadCommentsTask<?, ?> loadWeiboCommentTask = commentFragmentAdapter.getItem(CommentListType.WEIBO.ordinal()).getLoadCommentsTask();
        numWeiboCommentIt = loadWeiboCommentTask != null && loadWeiboCommentTask.getTotal() != 0 ? loadWeiboCommentTask.getTotal() : numWeiboCommentIt;
        intent.putExtra("numWeiboCommentIt", numWeiboCommentIt);

        LoadCommentsTask<?, ?> loadSiteCommentTask = commentFragmentAdapter.getItem(CommentListType.QUALETO.ordinal()).getLoadCommentsTask();
        numUsersCommentIt = loadSiteCommentTask != null && loadSiteCommentTask.getTotal() != 0 ? loadSiteCommentTask.getTotal() : numUsersCommentIt;
        intent.putExtra("numUsersCommentIt", numUsersCommentIt);

        // The result reaches whichever activity started this one for result; startFrom uses
        // request_code_comment_fragment_activity.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the back key's ACTION_UP is handled here and consumed; its ACTION_DOWN and every
        // other key go to the default dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            // A visible right-fling prompt is dismissed first; otherwise the press acts like the
            // back button. Passing null is fine because clickOnBack ignores its view.
            if (!promptHandler.dismiss(PromptHandler.FlingDirection.RIGHT)) {
                clickOnBack(null);
            }
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    protected boolean onFlingRight() {
        // Leaves when the fling dismissed a prompt or the first page is showing; on the other page
        // it returns false.
        if (promptHandler.dismiss(PromptHandler.FlingDirection.RIGHT) || viewPager.getCurrentItem() == 0) {
            back();
            return true;
        } else
            return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written under the extras' keys so that onCreate can read them back the same way after
        // the activity is recreated.
        outState.putString("itemId", itemId);
        outState.putSerializable("numUsersCommentIt", numUsersCommentIt);
        outState.putSerializable("numWeiboCommentIt", numWeiboCommentIt);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result first switches to the QUALETO page. If its list adapter is not built yet,
        // the result is dropped.
        if (resultCode == Activity.RESULT_OK) {
            viewPager.setCurrentItem(CommentListType.QUALETO.ordinal());
            CommentListFragment frag = commentFragmentAdapter.getItem(CommentListType.QUALETO.ordinal());
            SiteCommentListAdapter commentListAdapter = (SiteCommentListAdapter) frag.getCommentListAdapter();
            if (commentListAdapter == null) {
                return;
            }
            switch (requestCode) {
                case (short) R.id.request_code_comment_activity:
                    // The new comment is added at the top locally instead of reloading. It uses
                    // the login user, the current time, zero likes and a not-liked state. The list
                    // then scrolls to the top and the total and tab grow by one.
                    frag.getNoCommentHint().setVisibility(View.GONE);
                    commentListAdapter.addFirstComment(
                            new MobileCommentDetail(
                                    new MobileComment(
                                            data.getStringExtra("commentId"),
                                            userService.getLoginUserInfo().getUser(),
                                            null,
                                            data.getStringExtra("comment"),
                                            Utils.now(),
                                            null),
                                    0, false));
                    frag.getListView().setSelection(0);
                    frag.getLoadCommentsTask().updateTotalBy(1);
                    commentTabAdapter.setCommentCount(CommentListType.QUALETO, frag.getLoadCommentsTask().getTotal());
                    indicator.notifyDataSetChanged();
                    break;
                case R.id.request_code_login_activity:
                    // After a login the list is refreshed as if the user had pulled it down.
                    frag.getListView().fakePullRefresh();
                    break;
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The swipe detector sees each touch first; when it consumes the touch, normal dispatch is
        // skipped.
        return activitySwitchDetector.onTouchEvent(ev) || trackedDispatchTouchEvent(ev);
    }

    @Override
    protected int getNightTheme() {
        return R.style.CommentFragmentActivityNight;
    }

    @Override
    protected void onDestroy() {
        // Drops the handler, which was built with a reference to this activity.
        commentHandler = null;
        super.onDestroy();
    }

    /**
     * The context must be an Activity because of the cast; the counts are read back as Long
     * through getSerializable in onCreate.
     */
    public static final void startFrom(Context context, String itemId, long numUsersCommentIt, long numWeiboCommentIt) {
        Intent intent = new Intent(context, CommentFragmentActivity.class);
        intent.putExtra("itemId", itemId);
        intent.putExtra("numUsersCommentIt", numUsersCommentIt);
        intent.putExtra("numWeiboCommentIt", numWeiboCommentIt);
        ((Activity) context).startActivityForResult(intent, R.id.request_code_comment_fragment_activity);
    }
}
