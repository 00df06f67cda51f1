/*
 * Drives the subscription screens reached from the main screen's channel menu against the stub
 * server for user u1. It covers subscribing from a category tab, from a preview and by search,
 * reordering and deleting in my subscriptions, surviving recreation, and an unreachable server.
 * Each test logs in through openMain or directly, then builds each next screen by hand from the
 * intent recorded for a result, since Robolectric does not start activities itself. Checks compare
 * the channel names in main's channel_list adapter with the store's subscriptions, so both the
 * server and the menu must follow each change.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.qualeto.android.R;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.testing.AppHarness;
import com.qualeto.model.domain.mobile.MobileSubscription;
import com.qualeto.stub.server.Store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Subscriptions, from the main screen's channel menu: the subscription center, a
 * category's tabs, a preview, the search, and my subscriptions; the channel menu follows.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {
    @Rule
    public final AppHarness app = new AppHarness();

    /**
     * The user id of the account logged in by email; every store check is keyed by it.
     */
    private static final String LIN = "u1";

    @Test
    public void subscribingInACategoryTabPutsTheChannelInTheMenu() throws Exception {
        MainActivity main = openMain();
        SubscriptionCenterActivity center = openCenter(main);
        SubscriptionDetailActivity detail = openCategory(center, "科技");

        // Tapping the subscribe button on the tab's row subscribes s7. The menu must gain the
        // channel and the detail screen's result must be RESULT_OK.
        View row = waitForRow(detail, "数码评测");
        row.findViewById(R.id.subscription_selected).performClick();
        app.waitUntil("the menu shows the new channel", () -> channels(main).contains("数码评测"));
        assertTrue(app.store().isSubscribed(LIN, "s7"));
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    @Test
    public void aPreviewSubscribesAndPutsAnArticleIntoReadLater() throws Exception {
        MainActivity main = openMain();
        SubscriptionCenterActivity center = openCenter(main);
        SubscriptionDetailActivity detail = openCategory(center, "编辑推荐");

        // Tapping the row's title opens a preview for a result. The preview is built from that
        // intent, and its article list is waited on.
        waitForRow(detail, "读书笔记");
        app.tap(detail, "读书笔记");
        ShadowActivity.IntentForResult preview = shadowOf(detail).getNextStartedActivityForResult();
        SubscriptionPreviewActvity previewScreen = Robolectric.buildActivity(SubscriptionPreviewActvity.class,
                preview.intent).setup().get();
        ListView articles = previewScreen.findViewById(R.id.list_view);
        app.waitForRow(articles, "本月值得一读的五本小说");
        // The top bar's right button subscribes s4.
        previewScreen.findViewById(R.id.top_bar_right_btn).performClick();
        app.waitUntil("subscribed", () -> app.store().isSubscribed(LIN, "s4"));
        app.waitUntil("the menu shows the new channel", () -> channels(main).contains("读书笔记"));

        // The article row's menu opens a popup, and choosing 待读 puts article a20 in the read-later
        // folder.
        app.waitForRow(articles, "本月值得一读的五本小说").findViewById(R.id.menu).performClick();
        app.tapInPopup("待读");
        app.waitUntil("the article is in read later",
                () -> app.store().folder(LIN, Store.READ_IT_LATER).itemIds.contains("a20"));

        // The preview's result code and intent are handed to the category screen by hand. The
        // category screen must then report RESULT_OK itself, and its row's icon must become
        // ic_subscribed.
        shadowOf(detail).receiveResult(preview.intent, shadowOf(previewScreen).getResultCode(),
                shadowOf(previewScreen).getResultIntent());
        assertTrue(shadowOf(detail).getResultCode() == Activity.RESULT_OK);
        app.waitUntil("the category's row shows it subscribed",
                () -> icon(pageRow(detail, "读书笔记")) == R.drawable.ic_subscribed);
    }

    @Test
    public void aSubscriptionFoundByNameIsSubscribed() throws Exception {
        MainActivity main = openMain();
        SubscriptionCenterActivity center = openCenter(main);
        EditText searchBox = center.findViewById(R.id.search_box);
        // Typing into the search box runs the search and fills search_list. A query that matches
        // nothing shows search_empty.
        searchBox.setText("读书");
        ListView results = center.findViewById(R.id.search_list);
        app.waitForRow(results, "读书笔记").findViewById(R.id.subscription_selected).performClick();
        app.waitUntil("subscribed", () -> app.store().isSubscribed(LIN, "s4"));
        app.waitUntil("the menu shows the new channel", () -> channels(main).contains("读书笔记"));

        searchBox.setText("没有这个订阅");
        app.waitUntil("nothing is found", () -> center.findViewById(R.id.search_empty).isShown());
    }

    @Test
    public void draggingASubscriptionReordersTheMenuAndDeletingOneDropsIt() throws Exception {
        MainActivity main = openMain();
        SubscriptionCenterActivity center = openCenter(main);
        app.tap(center, "我的订阅");
        MySubscriptionActivity mine = app.next(center, MySubscriptionActivity.class);
        ListView list = mine.findViewById(R.id.my_subscriptoin_list);
        app.waitForRow(list, "科技前沿");

        // Row 0 is dragged by its grabber through row 1 to row 2. The expected store order s2, s3,
        // s1 means the first subscription moved to the end.
        View grabber = list.getChildAt(0).findViewById(R.id.grabber);
        // x is the grabber's horizontal centre, so every event of the drag lands on it, while y
        // moves between the row centres.
        int x = grabber.getLeft() + grabber.getWidth() / 2;
        touch(list, android.view.MotionEvent.ACTION_DOWN, x, centerOf(list.getChildAt(0)));
        touch(list, android.view.MotionEvent.ACTION_MOVE, x, centerOf(list.getChildAt(1)));
        // The condition is true at once, so only the wait itself matters; it gives the list a turn
        // to lay out between move events.
        app.waitUntil("laid out", () -> true);
        touch(list, android.view.MotionEvent.ACTION_MOVE, x, centerOf(list.getChildAt(2)));
        app.waitUntil("laid out", () -> true);
        touch(list, android.view.MotionEvent.ACTION_UP, x, centerOf(list.getChildAt(2)));
        app.waitUntil("the menu follows the new order",
                () -> channels(main).equals(Arrays.asList("财经观察", "体育快讯", "科技前沿")));
        assertEquals(Arrays.asList("s2", "s3", "s1"), ids(app.store().subscriptions(LIN)));
        // Every row must still be shown after the drop, so none is left hidden by the drag.
        for (int i = 0; i < list.getChildCount(); i++) {
            assertTrue("row " + i + " shows after the drop", list.getChildAt(i).isShown());
        }

        // Deleting 体育快讯 goes through the dialog's ok button. The menu, the store and the adapter
        // count must all drop to two, with s2 and s1 kept in order.
        app.waitForRow(list, "体育快讯").findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        app.waitUntil("the menu drops it", () -> channels(main).equals(Arrays.asList("财经观察", "科技前沿")));
        assertEquals(Arrays.asList("s2", "s1"), ids(app.store().subscriptions(LIN)));
        app.waitUntil("the list drops it", () -> list.getAdapter().getCount() == 2);
    }

    @Test
    public void aCategoryScreenRestoredAfterRecreationStillSubscribes() throws Exception {
        // Logs in without main. The center and the category screen are built directly, then the
        // category screen is recreated, and the restored page must still subscribe s7 and update
        // its row.
        app.login("lin@example.com");
        SubscriptionCenterActivity center = Robolectric.buildActivity(SubscriptionCenterActivity.class).setup().get();
        ActivityController<SubscriptionDetailActivity> controller = Robolectric.buildActivity(
                SubscriptionDetailActivity.class, openCategoryIntent(center, "科技")).setup();
        waitForRow(controller.get(), "数码评测");
        SubscriptionDetailActivity detail = controller.recreate().get();

        waitForRow(detail, "数码评测").findViewById(R.id.subscription_selected).performClick();
        app.waitUntil("subscribed", () -> app.store().isSubscribed(LIN, "s7"));
        app.waitUntil("the row shows it", () -> icon(pageRow(detail, "数码评测")) == R.drawable.ic_subscribed);
    }

    @Test
    public void theCenterClosesItsProgressDialogWhenTheServerCannotBeReached() throws Exception {
        MainActivity main = openMain();
        // Stopping the server before the center opens makes its load fail. A network_error toast
        // must appear, and the latest dialog, the progress dialog, must close.
        app.stopServer();
        openCenter(main);
        app.waitUntil("the failure is told",
                () -> app.app().getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
        app.waitUntil("the progress dialog closes", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Logs in, builds main, waits for its three channels and opens the sliding menu. The menu
     * checks in the tests start from these three channels.
     */
    private MainActivity openMain() throws Exception {
        app.login("lin@example.com");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        app.waitUntil("the channel menu", () -> channels(main).size() == 3);
        main.findViewById(R.id.channel_list_menu).performClick();
        app.waitUntil("the channel menu shows", () -> main.getSlidingMenu().isMenuShowing());
        return main;
    }

    /**
     * Taps manage_subscriptions in the open menu and builds the center from the intent main
     * started for a result.
     */
    private SubscriptionCenterActivity openCenter(MainActivity main) throws Exception {
        app.tap(main, main.getString(R.string.manage_subscriptions));
        return Robolectric.buildActivity(SubscriptionCenterActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
    }

    private SubscriptionDetailActivity openCategory(SubscriptionCenterActivity center, String name)
            throws Exception {
        return Robolectric.buildActivity(SubscriptionDetailActivity.class, openCategoryIntent(center, name))
                .setup().get();
    }

    /**
     * Waits for the category row by name, sends an item click with the row's position, and returns
     * the intent the center started for a result.
     */
    private Intent openCategoryIntent(SubscriptionCenterActivity center, String name) throws Exception {
        ListView categories = center.findViewById(R.id.list_view);
        View row = app.waitForRow(categories, name);
        categories.performItemClick(row, categories.getPositionForView(row), 0);
        return shadowOf(center).getNextStartedActivityForResult().intent;
    }

    /**
     * Returns an empty list while the channel list has no adapter, so waits can poll before the
     * menu loads.
     */
    private static List<String> channels(MainActivity main) {
        AdapterView<?> list = main.findViewById(R.id.channel_list);
        List<String> names = new ArrayList<String>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((ChannelItem) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private static List<String> ids(List<MobileSubscription> subscriptions) {
        List<String> ids = new ArrayList<String>();
        for (MobileSubscription subscription : subscriptions) {
            ids.add(subscription.getId());
        }
        return ids;
    }

    /**
     * The row of the shown page of a category screen that shows this text.
     */
    private View waitForRow(SubscriptionDetailActivity detail, String text) throws Exception {
        // Looks the row up again after the wait rather than keeping the one the wait found.
        app.waitUntil("a row shows " + text, () -> pageRow(detail, text) != null);
        return pageRow(detail, text);
    }

    /**
     * Searches only the pager child at the current item's index. It returns null while that page
     * or its list is missing, which waitForRow treats as not yet there.
     */
    private View pageRow(SubscriptionDetailActivity detail, String text) {
        android.support.v4.view.ViewPager pager = detail.findViewById(R.id.viewpager);
        View page = pager.getChildAt(pager.getCurrentItem());
        ListView list = page == null ? null : page.findViewById(R.id.list_view);
        return list == null ? null : app.row(list, text);
    }

    /**
     * The drawable of a subscription row's subscribe button.
     */
    private static int icon(View row) {
        ImageView button = row == null ? null : row.findViewById(R.id.subscription_selected);
        // Returns 0 when the row, its button or its drawable is missing. Otherwise it returns the
        // resource id the drawable was created from, for comparison with R.drawable.ic_subscribed.
        return button == null || button.getDrawable() == null ? 0
                : shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private static int centerOf(View row) {
        return (row.getTop() + row.getBottom()) / 2;
    }

    /**
     * Sends one touch event at view-relative x and y, with the down time and event time both set
     * to now and no meta state.
     */
    private static void touch(View view, int action, int x, int y) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
