/*
 * Drives the article comments screen, the comment writer, the mention picker, the conversation
 * screen and the liker and liked-comment lists against the stub store behind AppHarness, each test
 * signing in first. openComments builds the comments screen the way the article screen would and
 * waits until both tab fragments have a load task; openSiteComments then switches to the site tab
 * and waits for its four rows. Child screens are started with getNextStartedActivityForResult or
 * getNextStartedActivity, built with Robolectric, and their results are handed back through
 * receiveResult. rows, tapRow and layOut read and poke the list views, and layOut runs queued
 * main-looper work so that list changes reach the screen.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.controller.adapter.CommentFragmentAdapter;
import com.qualeto.android.controller.fragment.CommentListFragment;
import com.qualeto.android.model.domain.CommentListType;
import com.qualeto.android.model.domain.UserListIdType;
import com.qualeto.android.testing.AppHarness;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.MessageDialog;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileCommentLikeUpdateEntry;
import com.qualeto.model.domain.mobile.MobilePrompt;
import com.qualeto.model.domain.mobile.MobileSinaComment;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;
import com.qualeto.model.domain.mobile.MobileUserInfo;
import com.qualeto.stub.server.Store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 8 to 10: an article's comments, here and on Weibo, sorted and paged; writing a comment, a
 * reply or a mention of a following; liking, deleting, conversations and likers. Each starts as the
 * article screen starts the comments, signed in as lin.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {
    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void theCommentsShowInTabsSortedByLikesOrTimeAPageAtATime() throws Exception {
        app.login("lin@example.com");
        // 21 more site comments on top of the four a1 already has make 25, which matches the count
        // in the tab label tapped below and means two pages of 20 and 5.
        for (int i = 0; i < 21; i++) {
            app.store().addComment("a1", "u4", "第" + i + "条", null, new ArrayList<>());
        }
        CommentFragmentActivity screen = openComments("a1");
        ViewPager pager = screen.findViewById(R.id.viewpager);
        // The pager opens on the Weibo tab because a1 has Weibo comments, and the wait below
        // expects that list to fill with its two entries.
        assertEquals("Weibo has comments: its tab shows first", CommentListType.WEIBO.ordinal(), pager.getCurrentItem());
        app.waitUntil("the Weibo comments", () -> rows(screen, CommentListType.WEIBO).size() == 2);
        assertEquals("折叠屏越来越成熟了", ((MobileSinaComment) rows(screen, CommentListType.WEIBO).get(0)).getContent());

        // The site tab is found by a label that carries the count passed in, here 4 + 21 = 25.
        app.tap(screen, "网友评论 25");
        assertEquals(CommentListType.QUALETO.ordinal(), pager.getCurrentItem());
        // Only the first page of 20 is loaded at first, even though 25 exist.
        app.waitUntil("a page of site comments", () -> rows(screen, CommentListType.QUALETO).size() == 20);
        assertEquals("the most liked first", "c1", commentId(screen, 0));
        assertEquals("c2", commentId(screen, 1));

        ListView list = page(screen, CommentListType.QUALETO).getListView();
        // Scrolled to the last row, the list loads more by itself.
        list.setSelection(list.getCount() - 2);
        layOut();
        app.waitUntil("the next page", () -> rows(screen, CommentListType.QUALETO).size() == 25);

        screen.findViewById(R.id.sort).performClick();
        // The first sort tap reloads from the first page, so the count drops back to 20, and the
        // newest rows are the ones added in the loop.
        app.waitUntil("the newest first", () -> rows(screen, CommentListType.QUALETO).size() == 20
                && commentContent(screen, 0).startsWith("第"));
        screen.findViewById(R.id.sort).performClick();
        // A second tap toggles the order back, so c1 is on top again.
        app.waitUntil("the most liked first again", () -> "c1".equals(commentId(screen, 0)));
    }

    /**
     * Back gives the article the counts; on a later visit it first shows the fling prompt over the
     * screen, which the back key closes.
     */
    @Test
    public void backReturnsTheCountsAndShowsTheFlingPromptOverTheScreenOnceItIsDue() throws Exception {
        app.login("lin@example.com");
        CommentFragmentActivity first = openComments("a1");
        // On the first visit the back key finishes the screen at once, with no prompt in the way.
        first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(first.isFinishing());

        CommentFragmentActivity second = openComments("a1");
        // The back button has no id here, so it is taken as the first child of the bar that holds
        // the sort button.
        View back = ((ViewGroup) second.findViewById(R.id.sort).getParent()).getChildAt(0);
        back.performClick();
        View prompt = (View) second.findViewById(R.id.prompt_view).getParent();
        // layOut must run before the sizes are read, because the prompt has no size until it has
        // been laid out.
        layOut();
        View screen = second.findViewById(android.R.id.content);
        assertTrue(prompt.isShown());
        // Width and height are joined into one string so that a mismatch reports both values; the
        // prompt has to cover the whole content area.
        assertEquals(screen.getWidth() + "x" + screen.getHeight(), prompt.getWidth() + "x" + prompt.getHeight());
        second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The back key only dismisses the prompt, so the screen must still be open after it.
        assertFalse(prompt.isShown() || second.isFinishing());

        back.performClick();
        assertTrue(second.isFinishing());
        Intent counts = shadowOf(second).getResultIntent();
        // The counts in the result match what openComments put in the intent from the store: four
        // site comments and two Weibo comments for a1.
        assertEquals(4L, counts.getLongExtra("numUsersCommentIt", 0));
        assertEquals(2L, counts.getLongExtra("numWeiboCommentIt", 0));
    }

    /**
     * The comment screen is started with a short request code, and the result comes back under it:
     * the new comment shows on top at once, and from the server after a reload.
     */
    @Test
    public void aNewCommentShowsAtOnceAndAfterAReloadButAnEmptyOneCannotBeSent() throws Exception {
        app.login("lin@example.com");
        CommentFragmentActivity screen = openSiteComments();

        screen.findViewById(R.id.comment).performClick();
        // The writer's intent and request code are taken from the shadow, so the result can later
        // be delivered under the same code.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        CommentActivity writing = Robolectric.buildActivity(CommentActivity.class, started.intent).setup().get();
        View publish = writing.findViewById(R.id.publish);
        // Publish stays disabled while the edit box is empty, so an empty comment cannot be sent.
        assertFalse("nothing to send yet", publish.isEnabled());
        ((EditText) writing.findViewById(R.id.edit_box)).setText("希望价格便宜一点");
        assertTrue(publish.isEnabled());
        publish.performClick();
        app.waitUntil("the comment is sent", writing::isFinishing);

        // The store keeps the newest comment first, so index 0 is the one just sent.
        Store.Comment stored = app.store().comments("a1").get(0);
        assertEquals("希望价格便宜一点", stored.content);
        // Handing the writer's result back to the comments screen makes it put the new comment on
        // top without a reload.
        shadowOf(screen).receiveResult(started.intent, shadowOf(writing).getResultCode(), shadowOf(writing).getResultIntent());
        assertEquals(stored.id, commentId(screen, 0));
        // The four comments a1 already had plus the new one make 5.
        assertEquals(5, rows(screen, CommentListType.QUALETO).size());
        app.tap(screen, "网友评论 5");

        // A fresh screen reads the counts from the store again, so its tab label now shows 5, and
        // its rows come from the server, not from the result.
        CommentFragmentActivity reopened = openComments("a1");
        app.tap(reopened, "网友评论 5");
        app.waitUntil("the comment from the server", () -> rows(reopened, CommentListType.QUALETO).size() == 5);
        assertTrue(contents(reopened).contains("希望价格便宜一点"));
    }

    @Test
    public void aReplyNamesTheRepliedCommentAndItsAuthor() throws Exception {
        app.login("lin@example.com");
        CommentFragmentActivity screen = openSiteComments();

        // Tapping a comment's text opens its menu, and the reply entry in that menu starts the
        // writer with the comment's details.
        tapRow(list(screen, CommentListType.QUALETO), "c4", R.id.comment_content);
        app.tapInPopup("回复");
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        CommentActivity writing = Robolectric.buildActivity(CommentActivity.class, started.intent).setup().get();
        // The writer's title names the author of c4.
        assertEquals("回复 安小雨", ((TextView) writing.findViewById(R.id.top_bar_title)).getText().toString());
        ((EditText) writing.findViewById(R.id.edit_box)).setText("不太明显");
        writing.findViewById(R.id.publish).performClick();
        app.waitUntil("the reply is sent", writing::isFinishing);

        Store.Comment reply = app.store().comments("a1").get(0);
        // The store gets the text prefixed with an at-mention of the replied author, and the link
        // to c4 is kept in repliedCommentId.
        assertEquals("@安小雨:不太明显", reply.content);
        assertEquals("c4", reply.repliedCommentId);
    }

    @Test
    public void aFollowingIsMentionedPickedByLetterOrBySearch() throws Exception {
        app.login("lin@example.com");
        // Thirteen followings are added, one for each of several initials, so that the picker's
        // index has letters to jump to.
        String[] names = {"白杨", "陈默", "丁一", "方圆", "高山", "何夕", "金石", "孔明", "雷鸣", "马良", "牛顿", "潘安", "秦川"};
        for (String name : names) {
            Store.User user = app.store().addUser(name + "@example.com", "secret12", name);
            app.store().setFollowing("u1", user.user.getId(), true);
        }
        CommentActivity writing = writeComment("a1");
        EditText editBox = writing.findViewById(R.id.edit_box);
        editBox.setText("看看这个 ");
        // The cursor is moved to the end so the mention is inserted after the existing text.
        editBox.setSelection(editBox.length());

        writing.findViewById(R.id.at).performClick();
        ShadowActivity.IntentForResult started = shadowOf(writing).getNextStartedActivityForResult();
        AtUserListActivity picking = Robolectric.buildActivity(AtUserListActivity.class, started.intent).setup().get();
        ListView followings = picking.findViewById(R.id.receiver_list);
        // The adapter is null until the followings have loaded, so the check on it comes before
        // the count.
        app.waitUntil("the followings by initial", () -> followings.getAdapter() != null && followings.getCount() == 16);
        assertEquals("安小雨", ((TextView) followings.getChildAt(0).findViewById(R.id.screen_name)).getText().toString());

        View blade = picking.findViewById(R.id.blade);
        // The index strip is split into 27 equal slots; a y of 8.5 slot heights lands in the
        // middle of slot 8 counting from 0, which is H when one slot comes before A.
        float letterHeight = blade.getHeight() / 27f;
        touch(blade, android.view.MotionEvent.ACTION_DOWN, letterHeight * ('H' - 'A' + 1.5f));
        touch(blade, android.view.MotionEvent.ACTION_UP, letterHeight * ('H' - 'A' + 1.5f));
        // A down and an up touch on that letter scroll the list so that the first H entry sits at
        // position 6.
        app.waitUntil("the list at H", () -> followings.getFirstVisiblePosition() == 6);
        assertEquals("何夕", ((TextView) followings.getChildAt(0).findViewById(R.id.screen_name)).getText().toString());

        ((EditText) picking.findViewById(R.id.search_box)).setText("小雨");
        ListView results = picking.findViewById(R.id.search_list);
        app.waitUntil("the search result", () -> results.getCount() == 1);
        // Picking a search result finishes the picker with the chosen user as its result.
        results.performItemClick(results.getChildAt(0), 0, 0);
        assertTrue(picking.isFinishing());

        shadowOf(writing).receiveResult(started.intent, shadowOf(picking).getResultCode(), shadowOf(picking).getResultIntent());
        // The mention goes in at the cursor as an at-sign, the name and a trailing space.
        assertEquals("看看这个 @安小雨 ", editBox.getText().toString());
    }

    /**
     * Lin's Sina account is bound and takes his comments: with sync on, a comment is also
     * published there, after the first-comment prompt.
     */
    @Test
    public void withSyncOnACommentIsAlsoPublishedOnTheBoundWeibo() throws Exception {
        app.login("lin@example.com");
        // Sync is switched on in the store first, so the writer has to load it and show the box
        // checked.
        app.store().setCommentSync("u1", true);
        CommentActivity writing = writeComment("a1");
        CheckBox sync = writing.findViewById(R.id.sync_check);
        ImageView sinaSync = writing.findViewById(R.id.sina_sync);
        // The sync setting and the Sina icon arrive asynchronously, so the test waits for both
        // before it toggles anything.
        app.waitUntil("the sync settings", () -> sync.isChecked() && sinaSync.getDrawable() != null);
        sync.performClick();
        // Each tap on the box is saved to the store at once, and the Sina icon hides while sync is
        // off.
        app.waitUntil("sync off is kept", () -> !app.store().commentSync("u1"));
        assertFalse(sinaSync.isShown());
        sync.performClick();
        app.waitUntil("sync on is kept", () -> app.store().commentSync("u1"));
        assertTrue(sinaSync.isShown());

        ((EditText) writing.findViewById(R.id.edit_box)).setText("值得一看");
        writing.findViewById(R.id.publish).performClick();
        // The first comment brings up a MessageDialog; publishing only goes ahead after it is
        // dismissed.
        app.waitUntil("the first-comment prompt", () -> ShadowDialog.getLatestDialog() instanceof MessageDialog
                && ShadowDialog.getLatestDialog().isShowing());
        app.tap(ShadowDialog.getLatestDialog(), "知道了");
        app.waitUntil("the comment is sent", writing::isFinishing);
        assertEquals("值得一看", app.store().comments("a1").get(0).content);
        // With sync on, the same text is also published on the bound Sina account.
        assertEquals(Arrays.asList("值得一看"), app.store().boundWeiboAccount("u1", MobileSocialConnectApp.SINA).published);
        // Once it has been dismissed, the first-comment prompt is recorded as seen in the store.
        app.waitUntil("the prompt is seen", () -> app.store().prompts("u1").contains(MobilePrompt.FIRST_COMMENT));
    }

    @Test
    public void aCommentIsLikedAndUnliked() throws Exception {
        app.login("lin@example.com");
        // FIRST_COMMENT_LIKE is already marked as seen, so the first like goes through without its
        // prompt.
        app.store().addPrompt("u1", MobilePrompt.FIRST_COMMENT_LIKE);
        CommentFragmentActivity screen = openSiteComments();
        Store.Comment c4 = app.store().comment("c4");

        // Tapping the like count likes the comment; tapping it again takes the like back.
        tapRow(list(screen, CommentListType.QUALETO), "c4", R.id.comment_liked_count);
        app.waitUntil("the like is kept", () -> app.store().likes(c4, "u1"));
        // The row's count changes in place, from 0 to 1 and then back to 0, with no reload.
        assertEquals(1, detail(screen, "c4").getLikeCount());

        tapRow(list(screen, CommentListType.QUALETO), "c4", R.id.comment_liked_count);
        app.waitUntil("the like is taken back", () -> !app.store().likes(c4, "u1"));
        assertEquals(0, detail(screen, "c4").getLikeCount());
    }

    @Test
    public void oneDeletesOnesOwnComment() throws Exception {
        app.login("lin@example.com");
        CommentFragmentActivity screen = openSiteComments();

        tapRow(list(screen, CommentListType.QUALETO), "c2", R.id.comment_content);
        app.tapInPopup("删除");
        // Deleting the user's own c2 takes the list from four rows to three and removes the
        // comment from the store, and the tab label then shows 3.
        app.waitUntil("the comment is gone", () -> rows(screen, CommentListType.QUALETO).size() == 3);
        assertNull(app.store().comment("c2"));
        app.tap(screen, "网友评论 3");
    }

    @Test
    public void aWeiboCommentIsLiked() throws Exception {
        app.login("lin@example.com");
        CommentFragmentActivity screen = openComments("a1");
        app.waitUntil("the Weibo comments", () -> rows(screen, CommentListType.WEIBO).size() == 2);

        tapRow(list(screen, CommentListType.WEIBO), "w1", R.id.comment_liked_count);
        app.waitUntil("the like is kept", () -> app.store().weiboComment("w1").likerIds.contains("u1"));
        // Liking w1 raises the count shown on the first Weibo row to 6 and adds the liker in the
        // store.
        assertEquals(6, ((MobileSinaComment) rows(screen, CommentListType.WEIBO).get(0)).getLikedCount());
    }

    /**
     * The conversation takes back a reply written in it, and nothing from a conversation opened
     * from it (which answers OK without a comment).
     */
    @Test
    public void theConversationOfAReplyShowsItsCommentsAndTakesANewReply() throws Exception {
        app.login("lin@example.com");
        CommentFragmentActivity screen = openSiteComments();
        tapRow(list(screen, CommentListType.QUALETO), "c3", R.id.comment_content);
        app.tapInPopup("查看对话");
        // The conversation entry in c3's menu opens a screen that lists the chain of replies
        // ending at c3.
        CommentDetailActivity dialog = Robolectric.buildActivity(CommentDetailActivity.class,
                shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
        ListView bubbles = dialog.findViewById(R.id.list_view);
        app.waitUntil("the conversation", () -> bubbles.getAdapter() != null && bubbles.getCount() == 3);
        // The chain is ordered from the root comment down, so c1, c2, c3.
        assertEquals(Arrays.asList("c1", "c2", "c3"), ids(bubbles));

        tapRow(bubbles, "c2", R.id.content_container);
        app.tapInPopup("查看对话");
        Intent nested = shadowOf(dialog).getNextStartedActivityForResult().intent;
        // A nested conversation that returns OK with no intent must leave this list unchanged at
        // three bubbles.
        shadowOf(dialog).receiveResult(nested, Activity.RESULT_OK, null);
        assertEquals(3, bubbles.getCount());

        tapRow(bubbles, "c3", R.id.content_container);
        app.tapInPopup("回复");
        ShadowActivity.IntentForResult started = shadowOf(dialog).getNextStartedActivityForResult();
        CommentActivity writing = Robolectric.buildActivity(CommentActivity.class, started.intent).setup().get();
        ((EditText) writing.findViewById(R.id.edit_box)).setText("等降价再说");
        writing.findViewById(R.id.publish).performClick();
        app.waitUntil("the reply is sent", writing::isFinishing);
        // The writer's result carries the new reply, so it is added to the end of the
        // conversation: 3 + 1 = 4.
        shadowOf(dialog).receiveResult(started.intent, shadowOf(writing).getResultCode(), shadowOf(writing).getResultIntent());
        assertEquals(4, bubbles.getCount());
        // The reply's text is prefixed with an at-mention of c3's author.
        assertEquals("@周一白:等降价再说", ((MobileCommentDetail) bubbles.getItemAtPosition(3)).getComment().getContent());
    }

    @Test
    public void theUsersWhoLikedAnArticleOrACommentAreListed() throws Exception {
        app.login("lin@example.com");
        // startFrom is called with the application context, so the next started activity is read
        // from the application shadow.
        BaseUserListActivity.startFrom(app.app(), "a2", UserListIdType.ITEM_ID);
        assertEquals(Arrays.asList("周一白"), likers(shadowOf(app.app()).getNextStartedActivity()));

        CommentFragmentActivity screen = openSiteComments();
        tapRow(list(screen, CommentListType.QUALETO), "c1", R.id.comment_content);
        app.tapInPopup("谁赞过");
        // The liker-list entry in c1's menu lists its likers in the order the store returns them.
        assertEquals(Arrays.asList("林小夕", "安小雨"), likers(shadowOf(screen).getNextStartedActivity()));
    }

    @Test
    public void aLongListOfLikersLoadsEveryPage() throws Exception {
        app.login("lin@example.com");
        for (int i = 0; i < 45; i++) {
            // The loop records 45 likes on a3, which come back in three pages: 20, 20 and 5.
            app.store().record(app.store().addUser("fan" + i + "@example.com", "secret", "读者" + i).user.getId(), "a3", "LIKED");
        }
        BaseUserListActivity.startFrom(app.app(), "a3", UserListIdType.ITEM_ID);
        UserListActivity screen = Robolectric.buildActivity(UserListActivity.class,
                shadowOf(app.app()).getNextStartedActivity()).setup().get();
        ListView users = screen.findViewById(R.id.list_view);
        // Each page scrolled to its end brings the next: 20, 20, then the last 5.
        app.waitUntil("all three pages", () -> {
            // Moving to row 1 first means that every pass scrolls to the end again, so each pass
            // can trigger the next page load.
            users.setSelection(1);
            layOut();
            users.setSelection(users.getCount() - 2);
            layOut();
            // The list adds one header row and one footer row, so all 45 users give a count of 47.
            return users.getCount() == 45 + 2;
        });
        // Position 0 is the header, so position 45 holds the last of the 45 users.
        assertEquals("读者44", ((MobileUserInfo) users.getItemAtPosition(45)).getUser().getScreenName());
        // onFinally, which turns load-more off, runs after onSuccess has added the last page.
        app.waitUntil("the footer goes", () -> screen.findViewById(R.id.xlist_view_footer_content).getVisibility() == View.GONE);
    }

    /**
     * A user's comments that others liked, newest like first, a page before the last shown.
     */
    @Test
    public void theLikesOfAUsersCommentsShowAPageAtATime() throws Exception {
        app.login("lin@example.com");
        for (int i = 0; i < 21; i++) {
            // Each of 21 new comments is liked once, and together with the likes that already
            // exist they fill two pages.
            app.store().likeComment(app.store().addComment("a2", "u2", "第" + i + "条", null, new ArrayList<>()), "u3");
        }
        BaseLikedCommentsActivity.startFrom(app.app(), "周一白");
        LikedCommentsActivity screen = Robolectric.buildActivity(LikedCommentsActivity.class,
                shadowOf(app.app()).getNextStartedActivity()).setup().get();
        ListView updates = screen.findViewById(R.id.user_updates);
        // A first page of 20 entries plus the header and footer rows.
        app.waitUntil("a page of likes", () -> updates.getCount() == 20 + 2);
        assertEquals("安小雨", ((MobileUpdateEntry) updates.getItemAtPosition(1)).getActionUser().getScreenName());

        updates.setSelection(updates.getCount() - 2);
        layOut();
        // 23 entries plus header and footer: the 21 new likes and two older ones, the oldest of
        // which, at position 23, is a like on c1.
        app.waitUntil("the rest", () -> updates.getCount() == 23 + 2);
        MobileUpdateEntry last = (MobileUpdateEntry) updates.getItemAtPosition(23);
        assertEquals("林小夕", last.getActionUser().getScreenName());
        assertEquals("c1", ((MobileCommentLikeUpdateEntry) last).getCommentDetail().getComment().getId());
    }

    private CommentActivity writeComment(String itemId) {
        Bundle extras = new Bundle();
        extras.putString("itemId", itemId);
        return Robolectric.buildActivity(CommentActivity.class,
                Utils.createIntent(app.app(), R.string.uri_comment_component, extras)).setup().get();
    }

    /**
     * The liker list is built from the given intent, and the screen names between the header and
     * footer rows are collected.
     */
    private List<String> likers(Intent intent) throws InterruptedException {
        UserListActivity screen = Robolectric.buildActivity(UserListActivity.class, intent).setup().get();
        ListView users = screen.findViewById(R.id.list_view);
        // More than two rows means at least one user has loaded besides the header and footer.
        app.waitUntil("the likers", () -> users.getCount() > 2);
        List<String> names = new ArrayList<String>();
        for (int i = 1; i < users.getCount() - 1; i++) {
            names.add(((MobileUserInfo) users.getItemAtPosition(i)).getUser().getScreenName());
        }
        return names;
    }

    private static List<String> ids(ListView bubbles) {
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < bubbles.getCount(); i++) {
            ids.add(((MobileCommentDetail) bubbles.getItemAtPosition(i)).getComment().getId());
        }
        return ids;
    }

    private static MobileCommentDetail detail(CommentFragmentActivity screen, String commentId) {
        for (Object row : rows(screen, CommentListType.QUALETO)) {
            if (((MobileCommentDetail) row).getComment().getId().equals(commentId)) {
                return (MobileCommentDetail) row;
            }
        }
        // Fails the test when the site list has no row with that id, so that a missing comment is
        // not mistaken for one with zero likes.
        throw new AssertionError("No comment " + commentId);
    }

    private CommentFragmentActivity openComments(String itemId) throws InterruptedException {
        // As the article screen starts it, with the counts the server gives.
        Bundle bundle = new Bundle();
        bundle.putString("itemId", itemId);
        // The counts come from the store at call time, so comments added earlier in a test are
        // included in them.
        bundle.putLong("numUsersCommentIt", app.store().comments(itemId).size());
        bundle.putLong("numWeiboCommentIt", app.store().weiboComments(itemId).size());
        Intent intent = Utils.createIntent(app.app(), R.string.uri_comment_fragment_component, bundle);
        CommentFragmentActivity screen = Robolectric.buildActivity(CommentFragmentActivity.class, intent).setup().get();
        // Both fragments start their own load; returning before they have tasks would let the
        // tests read empty lists.
        app.waitUntil("both lists are loaded", () -> page(screen, CommentListType.QUALETO).getLoadCommentsTask() != null
                && page(screen, CommentListType.WEIBO).getLoadCommentsTask() != null);
        return screen;
    }

    /**
     * The comments of a1 open on the tab of the site's comments, its four loaded.
     */
    private CommentFragmentActivity openSiteComments() throws InterruptedException {
        CommentFragmentActivity screen = openComments("a1");
        app.tap(screen, "网友评论 4");
        app.waitUntil("the site comments", () -> rows(screen, CommentListType.QUALETO).size() == 4);
        return screen;
    }

    private static CommentListFragment page(CommentFragmentActivity screen, CommentListType type) {
        ViewPager pager = screen.findViewById(R.id.viewpager);
        // Fragments are held by the adapter at the index of their CommentListType ordinal.
        return ((CommentFragmentAdapter) pager.getAdapter()).getItem(type.ordinal());
    }

    /**
     * The comments a list shows; none while its adapter has changed without telling it yet.
     */
    private static List<Object> rows(CommentFragmentActivity screen, CommentListType type) {
        List<Object> rows = new ArrayList<Object>();
        ListView list = page(screen, type).getListView();
        // A count that differs from the adapter's means the list has not been told of a change
        // yet, so an empty list is returned and the callers' waits try again.
        if (list == null || list.getAdapter() == null || list.getCount() != list.getAdapter().getCount()) {
            return rows;
        }
        for (int i = 0; i < list.getCount(); i++) {
            // Null items are skipped, so rows counts only comments; a row with no item, if any, is
            // left out.
            if (list.getItemAtPosition(i) != null) {
                rows.add(list.getItemAtPosition(i));
            }
        }
        return rows;
    }

    private static String commentId(CommentFragmentActivity screen, int row) {
        return ((MobileCommentDetail) rows(screen, CommentListType.QUALETO).get(row)).getComment().getId();
    }

    private static String commentContent(CommentFragmentActivity screen, int row) {
        return ((MobileCommentDetail) rows(screen, CommentListType.QUALETO).get(row)).getComment().getContent();
    }

    private static List<String> contents(CommentFragmentActivity screen) {
        List<String> contents = new ArrayList<String>();
        for (Object row : rows(screen, CommentListType.QUALETO)) {
            contents.add(((MobileCommentDetail) row).getComment().getContent());
        }
        return contents;
    }

    /**
     * Scrolls to the row of a comment and taps a view of it (its text opens its menu, its likes
     * like it).
     */
    private static void tapRow(ListView list, String commentId, int viewId) {
        layOut();
        for (int position = 0; position < list.getCount(); position++) {
            Object item = list.getItemAtPosition(position);
            // Site rows take their id from the wrapped comment and Weibo rows from the Weibo
            // comment itself; any other row has no id and never matches.
            String id = item instanceof MobileCommentDetail ? ((MobileCommentDetail) item).getComment().getId()
                    : item instanceof MobileSinaComment ? ((MobileSinaComment) item).getId() : null;
            if (commentId.equals(id)) {
                list.setSelection(position);
                // The list is laid out again after setSelection so that the selected row has a
                // child view.
                layOut();
                // Child views exist only for visible rows, so the position is made relative to the
                // first visible one.
                list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(viewId).performClick();
                return;
            }
        }
        throw new AssertionError("No comment " + commentId + " in the list");
    }

    private static ListView list(CommentFragmentActivity screen, CommentListType type) {
        return page(screen, type).getListView();
    }

    /**
     * Lets the screens draw their next frame (and lay out what changed).
     */
    private static void layOut() {
        // Idling the main looper for 50 ms runs posted work and lays out views that have changed.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }

    private static void touch(View view, int action, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        // The touch lands halfway across the view at the given height, with one event time used
        // for both down and up.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, action, view.getWidth() / 2f, y, 0));
    }
}
