/*
 * Checks the community center in the main screen's right menu and the full notification list
 * against the stub store behind AppHarness. The first test sets up, as u1, a follow and a reply,
 * then signs in as u2 and waits for the main screen's delayed counter request. From the right menu
 * it then likes the reply, passing the first-like prompt, and answers it through the comment
 * writer. The second test seeds four notifications and checks that the full list leaves out the
 * two join types.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.testing.AppHarness;
import com.qualeto.model.domain.mobile.MobileNotification.MobileNotificationType;
import com.qualeto.stub.server.Store;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The right menu of the main screen counts and lists what others did to the login user;
 * he likes and answers a reply from there.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityCenterTest {
    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void linsFollowAndReplyReachZhousRightMenuWhereHeLikesAndAnswersTheReply() throws Exception {
        // Lin follows zhou from his profile, and replies to zhou's comment.
        app.store().setFollowing("u1", "u2", false);
        app.login("lin@example.com");
        Intent profileIntent = new Intent(app.app(), UserActivity.class).putExtras(BaseUserActivity.createBundle("周一白"));
        UserActivity profile = Robolectric.buildActivity(UserActivity.class, profileIntent).setup().get();
        app.waitUntil("zhou's details show", () -> app.shows(profile, "每天看新闻"));
        profile.findViewById(R.id.button).performClick();
        app.waitUntil("lin follows zhou", () -> app.store().followings("u1").contains("u2"));
        // Passing c1 makes the stored comment a reply to it, which is the second thing the right
        // menu counts.
        Store.Comment reply = app.store().addComment("a1", "u1", "@周一白:价格确实是关键", "c1", Collections.emptyList());
        app.login("zhou@example.com");
        MainActivity main = MainScreens.openPastTheCover(app).get();

        // The main screen asks for the counters ten seconds after it starts.
        TextView numNew = main.findViewById(R.id.num_new_notifications);
        // The wait allows 20 seconds because the main screen asks for counters only ten seconds
        // after it starts.
        app.waitUntil("the right menu counts the follow and the reply", 20000,
                () -> "2条新通知".contentEquals(numNew.getText()));
        main.findViewById(R.id.community_center_menu).performClick();
        app.waitUntil("the right menu lists them", () -> app.shows(main, "@周一白:价格确实是关键")
                && app.shows(main, "林小夕 于刚刚关注了你"));
        // Opening the menu marks the notifications as read, so the unread count in the store drops
        // to 0.
        assertEquals(0, app.store().unreadCount("u2").numNotification);

        View replyRow = app.waitForRow(main.findViewById(R.id.notification_list), "@周一白:价格确实是关键");
        replyRow.findViewById(R.id.comment_liked_count).performClick();
        // The first like shows a prompt window, and the like reaches the store only after that
        // prompt is dismissed.
        app.waitUntil("the first like asks to bind Weibo", () -> app.showsInWindow("知道了"));
        app.tapInWindow("知道了");
        app.waitUntil("zhou likes lin's reply", () -> app.store().likes(reply, "u2"));

        replyRow.findViewById(R.id.comment_content).performClick();
        app.waitUntil("the comment's menu shows", () -> app.showsInWindow("回复"));
        app.tapInWindow("回复");
        CommentActivity answer = app.next(main, CommentActivity.class);
        ((EditText) answer.findViewById(R.id.edit_box)).append("那就等等降价");
        answer.findViewById(R.id.publish).performClick();
        // The newest stored comment must point back to the reply it answers.
        app.waitUntil("zhou's answer is stored as a reply", () -> app.store().comments("a1").get(0).repliedCommentId
                .equals(reply.id));
    }

    @Test
    public void allNotificationsListThemButNotTheJoinsOfFriends() throws Exception {
        app.store().addNotification("u2", MobileNotificationType.FOLLOW, "u1", null, null);
        app.store().addNotification("u2", MobileNotificationType.COMMENT, "u1", "a1", "c2");
        // Of the four notifications, the two join types are the ones the list must leave out.
        app.store().addNotification("u2", MobileNotificationType.INVITEE_JOIN, "u4", null, null);
        app.store().addNotification("u2", MobileNotificationType.APP_FOLLOWING_JOIN, "u3", null, null);
        app.login("zhou@example.com");
        NotificationMoreActivity screen = Robolectric.buildActivity(NotificationMoreActivity.class).setup().get();
        app.waitUntil("the follow and the comment show", () -> app.shows(screen, "林小夕 关注了我")
                && app.shows(screen, "林小夕 评论了 新一代折叠屏手机发布，铰链更轻更薄"));
        // Neither of the users behind the join notifications may appear anywhere on the screen.
        assertFalse(app.shows(screen, "Tom"));
        assertFalse(app.shows(screen, "安小雨"));
    }
}
