/*
 * Checks private messaging between two logged-in test users against the stub server's store. It
 * covers picking a receiver from the followings, sending and answering, unread counts, copying or
 * deleting a message or a whole chat, length limits, and failed sends with a resend. Screens that
 * start one another for a result are built by hand from the recorded intents, and results are
 * passed back with receiveResult. privateMsgs(a, b) is a's own copy of the chat with b, so a
 * deletion on one side leaves the other side's copy.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.testing.AppHarness;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Private messages: the inbox, a conversation, and their messages' send states.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateMsgTest {
    @Rule
    public final AppHarness app = new AppHarness();

    /**
     * The ids under which the store keeps the two users' messages and unread counts.
     */
    private static final String LIN = "u1";
    private static final String ZHOU = "u2";

    @Test
    public void aMessageToAFollowingPickedInTheReceiverListReachesHisInboxUnreadAndHeAnswers() throws Exception {
        app.login("lin@example.com");
        PrivateMsgActivity linInbox = openInbox();
        linInbox.findViewById(R.id.top_bar_right_btn).performClick();
        // Kept so that the receiver list's result can be passed back to the inbox against this
        // same request.
        Intent pick = shadowOf(linInbox).getNextStartedActivityForResult().intent;
        PrivateMsgReceiverListActivity receivers = Robolectric.buildActivity(PrivateMsgReceiverListActivity.class,
                pick).setup().get();
        ListView followings = receivers.findViewById(R.id.receiver_list);
        View zhou = app.waitForRow(followings, "周一白");
        followings.performItemClick(zhou, followings.getPositionForView(zhou), 0);
        Intent chatIntent = shadowOf(receivers).getNextStartedActivityForResult().intent;
        MessageDetailActivity linChat = openChat(chatIntent);
        send(linChat, "周末一起看展吗？");
        // The chat sets RESULT_OK once a send succeeds, so this wait marks the message as stored.
        app.waitUntil("the message is sent", () -> shadowOf(linChat).getResultCode() == Activity.RESULT_OK);
        assertEquals(1, app.store().privateMsgs(LIN, ZHOU).size());
        // The chat's result makes the receiver list finish, and its own result then makes the
        // inbox list the new chat.
        shadowOf(receivers).receiveResult(chatIntent, Activity.RESULT_OK, null);
        assertTrue(receivers.isFinishing());
        shadowOf(linInbox).receiveResult(pick, shadowOf(receivers).getResultCode(), null);
        app.waitForRow(linInbox.findViewById(R.id.chat_info_list), "周末一起看展吗？");

        // One unread for the receiver before he opens his inbox; opening it clears the count to 0.
        assertEquals(1, app.store().unreadCount(ZHOU).numMsg);
        app.login("zhou@example.com");
        PrivateMsgActivity inbox = openInbox();
        ListView chats = inbox.findViewById(R.id.chat_info_list);
        View row = app.waitForRow(chats, "周末一起看展吗？");
        assertEquals("林小夕", ((TextView) row.findViewById(R.id.screen_name)).getText().toString());
        assertEquals(0, app.store().unreadCount(ZHOU).numMsg);

        // Runs the list's item listener, which starts the chat for a result.
        shadowOf(chats).performItemClick(1);
        MessageDetailActivity zhouChat = openChat(shadowOf(inbox).getNextStartedActivityForResult().intent);
        app.waitForRow(zhouChat.findViewById(R.id.msg_list), "周末一起看展吗？");
        send(zhouChat, "好啊");
        app.waitUntil("the answer is sent", () -> shadowOf(zhouChat).getResultCode() == Activity.RESULT_OK);
        // The receiver's copy now holds both messages, and the first user has one unread.
        assertEquals(2, app.store().privateMsgs(ZHOU, LIN).size());
        assertEquals(1, app.store().unreadCount(LIN).numMsg);
    }

    @Test
    public void aMessageIsCopiedAndDeleted() throws Exception {
        app.login("lin@example.com");
        // Seeds two messages from the second user to the first.
        app.store().addPrivateMsg(ZHOU, LIN, "明天见");
        app.store().addPrivateMsg(ZHOU, LIN, "别迟到");
        MessageDetailActivity chat = openChat(new Intent(app.app(), MessageDetailActivity.class)
                .putExtra("screenName", "周一白"));
        ListView messages = chat.findViewById(R.id.msg_list);

        // Tapping a message opens a popup of its actions.
        app.waitForRow(messages, "明天见").findViewById(R.id.content_container).performClick();
        app.tapInPopup("复制");
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("明天见", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        app.waitForRow(messages, "明天见").findViewById(R.id.content_container).performClick();
        app.tapInPopup("删除");
        // Only the deleting user's copy loses the message; the other copy still holds both.
        app.waitUntil("the message is deleted", () -> app.store().privateMsgs(LIN, ZHOU).size() == 1);
        assertEquals("别迟到", app.store().privateMsgs(LIN, ZHOU).get(0).content);
        assertEquals(2, app.store().privateMsgs(ZHOU, LIN).size());
    }

    @Test
    public void aWholeChatIsDeletedFromTheInbox() throws Exception {
        app.login("lin@example.com");
        app.store().addPrivateMsg(ZHOU, LIN, "在吗");
        app.store().addPrivateMsg(LIN, ZHOU, "在");
        PrivateMsgActivity inbox = openInbox();
        ListView chats = inbox.findViewById(R.id.chat_info_list);
        View row = app.waitForRow(chats, "在");

        // The long-click listener is called directly, with position 1 and that row.
        chats.getOnItemLongClickListener().onItemLongClick(chats, row, 1, chats.getItemIdAtPosition(1));
        app.tapInPopup("删除对话");
        app.waitUntil("the chat is deleted", () -> app.store().privateMsgs(LIN, ZHOU).isEmpty());
        app.waitUntil("the inbox is empty", () -> inbox.findViewById(R.id.empty_content).isShown());
        assertEquals(2, app.store().privateMsgs(ZHOU, LIN).size());
    }

    @Test
    public void anEmptyMessageOrOneLongerThan300IsNotSent() throws Exception {
        app.login("lin@example.com");
        MessageDetailActivity chat = openChat(new Intent(app.app(), MessageDetailActivity.class)
                .putExtra("screenName", "周一白"));
        ListView messages = chat.findViewById(R.id.msg_list);
        send(chat, "");
        // 301 Chinese characters are over the limit, so the text stays in the edit box unsent.
        send(chat, repeat("长", 301));
        assertEquals(repeat("长", 301), ((EditText) chat.findViewById(R.id.edit_box)).getText().toString());
        // 600 Latin letters are sent where 301 Chinese characters were not, so the limit does not
        // count every letter as one character.
        send(chat, repeat("a", 600));
        app.waitUntil("the 300-long message is stored", () -> app.store().privateMsgs(LIN, ZHOU).size() == 1);
        assertEquals(600, app.store().privateMsgs(LIN, ZHOU).get(0).content.length());
        // Exactly one message row shows, so the empty and over-long sends added none.
        assertEquals(1, messages.getAdapter().getCount() - messages.getHeaderViewsCount()
                - messages.getFooterViewsCount());
    }

    @Test
    public void aFailedSendShowsAsFailedAndIsResentOnceTheServerIsBack() throws Exception {
        app.login("lin@example.com");
        MessageDetailActivity chat = openChat(new Intent(app.app(), MessageDetailActivity.class)
                .putExtra("screenName", "周一白"));
        ListView messages = chat.findViewById(R.id.msg_list);

        // With the server stopped, the send fails and the row keeps the message marked as failed.
        app.stopServer();
        send(chat, "收到请回复");
        app.waitForRow(messages, "收到请回复");
        app.waitUntil("the message shows as failed", () -> app.row(messages, "收到请回复")
                .findViewById(R.id.send_failed).isShown());
        View row = app.row(messages, "收到请回复");
        assertFalse(row.findViewById(R.id.sending).isShown());

        // A failed message offers copy and resend, not delete.
        row.findViewById(R.id.content_container).performClick();
        assertEquals(List.of("复制", "重新发送"), app.popupItems());
        app.startServer();
        app.tapInPopup("重新发送");
        app.waitUntil("the message is stored", () -> app.store().privateMsgs(LIN, ZHOU).size() == 1);
        app.waitUntil("the message shows as sent", () -> {
            View sent = app.row(messages, "收到请回复");
            return !sent.findViewById(R.id.send_failed).isShown() && !sent.findViewById(R.id.sending).isShown();
        });

        // Once sent, it offers copy and delete.
        app.waitForRow(messages, "收到请回复").findViewById(R.id.content_container).performClick();
        assertEquals(List.of("复制", "删除"), app.popupItems());
        // A successful resend also sets RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(chat).getResultCode());
    }

    @Test
    public void aMessageTheServerRefusesShowsAsFailed() throws Exception {
        app.login("lin@example.com");
        MessageDetailActivity chat = openChat(new Intent(app.app(), MessageDetailActivity.class)
                .putExtra("screenName", "已注销的用户"));
        ListView messages = chat.findViewById(R.id.msg_list);
        send(chat, "你好");
        app.waitUntil("the message shows as failed", () -> app.row(messages, "你好") != null
                && app.row(messages, "你好").findViewById(R.id.send_failed).isShown());
        assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());
    }

    private PrivateMsgActivity openInbox() {
        // As the main screen opens it.
        return Robolectric.buildActivity(PrivateMsgActivity.class, new Intent(app.app(), PrivateMsgActivity.class))
                .setup().get();
    }

    /**
     * Waits until either the empty view or at least one message row shows, so a chat without
     * messages also counts as loaded.
     */
    private MessageDetailActivity openChat(Intent intent) throws InterruptedException {
        MessageDetailActivity chat = Robolectric.buildActivity(MessageDetailActivity.class, intent).setup().get();
        ListView messages = chat.findViewById(R.id.msg_list);
        app.waitUntil("the conversation is loaded", () -> chat.findViewById(R.id.empty_content)
                .getVisibility() == View.VISIBLE || messages.getCount() > messages.getHeaderViewsCount()
                + messages.getFooterViewsCount());
        return chat;
    }

    private void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.edit_box)).setText(text);
        // Clicks send whatever the text is, so the screen itself must refuse invalid text.
        chat.findViewById(R.id.send).performClick();
    }

    private static String repeat(String text, int times) {
        // new char[times] is all zero chars, and each one is replaced by text; repeat("a", 3)
        // gives "aaa".
        return new String(new char[times]).replace("\0", text);
    }
}
