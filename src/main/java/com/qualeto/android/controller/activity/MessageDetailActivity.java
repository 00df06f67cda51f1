/*
 * Sets the message-detail top bar title from the inherited screenName and supplies a send-feedback
 * task that is created on first request and then returned on every later call.
 */
package com.qualeto.android.controller.activity;

import com.google.inject.Inject;
import com.qualeto.android.controller.task.BaseSendFeedbackTask;
import com.qualeto.android.view.TopBar;

public class MessageDetailActivity extends BaseMessageDetailActivity {

    @Inject
    private TopBar topBar;

    private BaseSendFeedbackTask baseSendFeedbackTask;

    @Override
    protected void initTopBar() {
        topBar.setTitle(screenName);
    }

    @Override
    protected BaseSendFeedbackTask getSendFeedbackTask() {
        if (baseSendFeedbackTask == null) {
            baseSendFeedbackTask = new BaseSendFeedbackTask(this);
        }
        return baseSendFeedbackTask;
    }
}
