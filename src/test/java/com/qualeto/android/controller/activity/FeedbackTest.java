/*
 * Drives the feedback screen under Robolectric against the stub server's store, which the
 * AppHarness rule holds, and checks what reached that store. One test types a text, taps send, and
 * then waits for the stored feedback and for the screen to close. The other test logs in and opens
 * the first entry of the screen's container, which starts the chat screen. It sends a message
 * there and checks that the message arrives both as a private message to the service account and
 * as feedback from the same user. The test polls the store with waitUntil because the store gets
 * the data only later, not during the click.
 */
package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.qualeto.android.R;
import com.qualeto.android.testing.AppHarness;
import com.qualeto.stub.server.Store;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Feedback: sent from the feedback screen, and through the customer-service chat.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void feedbackIsSentWithTheDeviceDetailsAndTheScreenCloses() throws Exception {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class,
                new Intent(app.app(), FeedbackActivity.class)).setup().get();
        // Send is disabled while nothing has been typed, so the text goes in before the click.
        assertFalse(feedback.findViewById(R.id.send).isEnabled());
        ((EditText) feedback.findViewById(R.id.edit_box)).setText("夜间模式太暗了");
        feedback.findViewById(R.id.send).performClick();

        app.waitUntil("the feedback is stored", () -> !app.store().feedbacks().isEmpty());
        String description = app.store().feedbacks().get(0).get("description");
        // The description is the typed text, a blank line, and then the device details starting
        // with the bracketed key; the description is passed as the message so a failure prints it.
        assertTrue(description, description.startsWith("夜间模式太暗了\n\n【app_name】"));
        // Polled rather than asserted, because the screen finishes only after the send, not during
        // the click.
        app.waitUntil("the screen closes", feedback::isFinishing);
    }

    @Test
    public void theCustomerServiceChatSendsEachMessageAlsoAsFeedback() throws Exception {
        app.login("lin@example.com");
        // Built only after the login, so the screen sees the logged-in user.
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class,
                new Intent(app.app(), FeedbackActivity.class)).setup().get();
        ((ViewGroup) feedback.findViewById(R.id.container)).getChildAt(0).performClick();
        // Clicking the container's first child starts the chat screen; the captured intent is
        // reused below to build it.
        Intent opened = shadowOf(feedback).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), opened.getComponent().getClassName());

        // Building the chat from that same intent keeps whatever extras the feedback screen put in
        // it.
        MessageDetailActivity chat = Robolectric.buildActivity(MessageDetailActivity.class, opened).setup().get();
        ((EditText) chat.findViewById(R.id.edit_box)).setText("怎么改头像？");
        chat.findViewById(R.id.send).performClick();

        // The service account is looked up by its screen name so that its id can key the
        // private-message lookup with u1, the logged-in user.
        Store.User service = app.store().userByScreenName("示例客服");
        app.waitUntil("the message is stored", () -> app.store().privateMsgs("u1", service.user.getId()).size() == 1);
        // The stored message is what was typed, with the app's signature suffix added.
        assertEquals("怎么改头像？「发自我的Android App」", app.store().privateMsgs("u1", service.user.getId()).get(0).content);
        app.waitUntil("the feedback is stored", () -> !app.store().feedbacks().isEmpty());
        Map<String, String> sent = app.store().feedbacks().get(0);
        // The feedback copy carries the sender's id, and its description starts with the same
        // suffixed message and a blank line.
        assertEquals("u1", sent.get("userId"));
        assertTrue(sent.get("description").startsWith("怎么改头像？「发自我的Android App」\n\n"));
    }
}
