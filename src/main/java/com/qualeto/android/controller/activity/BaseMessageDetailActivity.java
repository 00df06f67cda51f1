/*
 * Shows a private-message conversation with one user, loads older pages on pull-to-refresh and
 * lets the user send, resend, copy and delete messages. The adapter is shared state:
 * LoadMessageDetailTask puts older pages in front, SendPrivateMsgTask appends a message and moves
 * it through SENDING to null or FAILED, and DeletePrivateMsgTask runs after the item is removed
 * locally. Views and the adapter are created in onCreate before the load task, and the send and
 * load tasks read screenName when they run. Subclasses supply the top bar and a feedback task used
 * only for the custom-service contact.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.MessageDetailListAdapter;
import com.qualeto.android.controller.adapter.MessageState;
import com.qualeto.android.controller.task.BaseSendFeedbackTask;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.SkinUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.GridPopupDialog;
import com.qualeto.android.view.MessageDialog;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobilePrivateMsg;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

import roboguice.event.EventManager;

public abstract class BaseMessageDetailActivity extends FlingGestureRoboActivity {
    /**
     * Conversations with this screen name get a fixed suffix on each sent message and also run the
     * subclass feedback task.
     */
    public static final String CUSTOM_SERVICE_SCREEN_NAME = "示例客服";
    /**
     * Screen name of the other party; saved under "screenName" in onSaveInstanceState and read
     * back in onCreate through Utils.getExtras.
     */
    protected String screenName;

    @Inject
    private UserService userService;
    @Inject
    private ImageLoader imageLoader;
    @Inject
    private HttpHelper httpHelper;
    @Inject
    private EventManager eventManager;

    private DeletePrivateMsgTask deletePrivateMsgTask;
    private MessageDetailListAdapter messageDetailListAdapter;
    /**
     * One instance serves every pull-to-refresh, so its page counter persists across loads.
     */
    private LoadMessageDetailTask loadMessageDetailTask;

    private XListView messageDetailListView;
    private EditText editBox;
    private TextView emptyMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_detail);

        screenName = Utils.getExtras(savedInstanceState, this).getString("screenName");

        initTopBar();
        initContentView();
        initBottomView();

        // Created after initContentView, whose refresh listener calls execute on this field, and
        // before fakePullRefresh is called.
        loadMessageDetailTask = new LoadMessageDetailTask(this);
        messageDetailListView.fakePullRefresh();
    }

    @Override
    protected int getNightTheme() {
        return R.style.MessageDetailActivityNight;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("screenName", screenName);
        super.onSaveInstanceState(outState);
    }

    public void clickOnUser(View v) {
        BaseUserActivity.startFrom(this, (String) v.getTag());
    }

    public void clickOnSend(View v) {
        String rawContent = editBox.getText().toString();
        String sendContent = completeContent(rawContent);
        // The emptiness test uses the raw box, but the 300 limit uses the completed content, so
        // the suffix counts toward it; an over-long message stays in the box unsent.
        if (editBox.length() == 0 || Utils.getDisplayLength(sendContent) > 300) {
            return;
        }

        // Each send gets its own task, so a pending send keeps its own content and message. The
        // current count is the index the new message gets when onPreExecute appends it.
        new SendPrivateMsgTask(this).execute(sendContent, messageDetailListAdapter.getCount(), false);
        if (CUSTOM_SERVICE_SCREEN_NAME.equals(screenName)) {
            // 无觅客服特殊处理
            getSendFeedbackTask().execute(sendContent);
        }
        // Cleared only after both tasks have been handed the content.
        editBox.setText("");
    }

    /**
     * Both clickOnSend and the word counter call this, so the length they check matches what is
     * posted.
     */
    private String completeContent(String rawContent) {
        return CUSTOM_SERVICE_SCREEN_NAME.equals(screenName) ? rawContent + "「发自我的Android App」" : rawContent;
    }

    private void initBottomView() {
        final ImageButton send = (ImageButton) findViewById(R.id.send);
        final TextView wordCount = (TextView) findViewById(R.id.word_count);
        final View placeholder = findViewById(R.id.placeholder);

        editBox = (EditText) findViewById(R.id.edit_box);
        editBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text shows the disabled send image and any other length the enabled one,
                // each in the variant for themeMode.
                if (s.length() == 0) {
                    SkinUtil.updateImageResource(send, R.drawable.ic_private_msg_send_btn_disabled,
                            R.drawable.ic_private_msg_send_btn_disabled_night, themeMode);
                } else if (s.length() >= 1) {
                    SkinUtil.updateImageResource(send, R.drawable.ic_private_msg_send_btn,
                            R.drawable.ic_private_msg_send_btn_night, themeMode);
                }
                // 三行及以上，输入时显示字数
                if (editBox.getLineCount() >= 3) {
                    // The isShown check skips setting visibility on every keystroke once the
                    // counter is visible.
                    if (!wordCount.isShown()) {
                        placeholder.setVisibility(View.VISIBLE);
                        wordCount.setVisibility(View.VISIBLE);
                    }
                    // Example: completed content of display length 310 gives remains -10, shown as
                    // "-10/300" in the negative color.
                    int remains = 300 - Utils.getDisplayLength(completeContent(s.toString()));
                    wordCount.setText(remains + "/300");
                    wordCount.setTextColor(getResources().getColor(
                            (remains > 0) ? R.color.positive_remains : R.color.negative_remains));
                } else if (wordCount.isShown()) {
                    placeholder.setVisibility(View.GONE);
                    wordCount.setVisibility(View.GONE);
                }
            }
        });

    }

    protected abstract void initTopBar();

    protected abstract BaseSendFeedbackTask getSendFeedbackTask();

    public void initContentView() {
        emptyMsg = (TextView) findViewById(R.id.empty_content);
        emptyMsg.setText(R.string.no_private_msg);

        messageDetailListView = (XListView) findViewById(R.id.msg_list);

        // The adapter receives the logged-in user's screen name, read once here.
        messageDetailListAdapter = new MessageDetailListAdapter(this, imageLoader, userService.getLoginUserInfo()
                .getUser().getScreenName());
        messageDetailListView.setAdapter(messageDetailListAdapter);
        messageDetailListView.setOnRefreshListener(new XListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Each pull runs the same task; its pageNumber selects the next older page.
                loadMessageDetailTask.execute();
            }
        });
    }

    public void clickOnClearMessage(View v) {
        new MessageDialog.ConfirmDialogBuilder(this, R.string.confirm_to_clear_content) {

            @Override
            protected void onConfirm() {
                editBox.setText("");
            }
        }.show();
    }

    public void clickOnMessage(View v) {
        // The message view's tag holds its adapter position as an Integer.
        final int msgPosition = (Integer) v.getTag();
        List<Integer> itemResIds = new ArrayList<Integer>();
        itemResIds.add(R.string.grid_popup_item_name_copy);
        // Copy is always offered; resend only for a FAILED message and delete only for one with no
        // state, which marks loaded and successfully sent messages; a SENDING message offers copy
        // alone.
        if (messageDetailListAdapter.getMessageState(msgPosition) == MessageState.FAILED) {
            itemResIds.add(R.string.grid_popup_item_name_resend);
        } else if (messageDetailListAdapter.getMessageState(msgPosition) == null) {
            itemResIds.add(R.string.grid_popup_item_name_delete);
        }

        GridPopupDialog gridPopupDialog = new GridPopupDialog(this, R.style.PopupDialog_MessageDetail, itemResIds,
                eventManager) {

            @Override
            protected void onPopupItemClicked(View popupItemView, int position) {
                // Read before any action, so resend and delete use this message's content and id.
                MobilePrivateMsg msg = messageDetailListAdapter.getItem(msgPosition);
                // Items are told apart by the string resource tagged on the clicked view; anything
                // other than copy or resend is treated as delete.
                if (getTagContent(popupItemView) == R.string.grid_popup_item_name_copy) {
                    ClipboardManager cbm = (ClipboardManager) BaseMessageDetailActivity.this
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    cbm.setText(msg.getContent());
                    ContextToast.show(context, R.string.toast_copy_text, Toast.LENGTH_SHORT);
                } else if (getTagContent(popupItemView) == R.string.grid_popup_item_name_resend) {
                    // Resend is offered only for FAILED messages. It uses its own task so that
                    // other pending sends keep their own fields.
                    new SendPrivateMsgTask(BaseMessageDetailActivity.this).execute(msg.getContent(), msgPosition,
                            true);
                } else {
                    // 删除消息
                    messageDetailListAdapter.delete(msgPosition);
                    // Created on the first delete and reused afterwards; each execute overwrites
                    // its msgId.
                    if (deletePrivateMsgTask == null) {
                        deletePrivateMsgTask = new DeletePrivateMsgTask(getContext());
                    }
                    deletePrivateMsgTask.execute(msg.getId());
                }
            }
        };

        gridPopupDialog.show(v.findViewById(R.id.message_content));
    }

    /**
     * Created per send or resend and started through execute(content, position, resend), which
     * sets the fields first. It keeps a reference to its message so the outcome is applied to that
     * message wherever it has moved.
     */
    private class SendPrivateMsgTask extends QualetoAsyncTask<JsonNode> {
        private String content;
        private int position;
        private boolean resend;
        private MobilePrivateMsg msg;

        SendPrivateMsgTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() throws Exception {
            if (!resend) {
                // A new message is built locally with no id, the logged-in user as sender and a
                // receiver carrying only screenName, and is appended so it shows while the request
                // is in flight.
                MobileUser receiver = new MobileUser(null, screenName, null, null, null);
                MobilePrivateMsg privateMsg = new MobilePrivateMsg(null, userService.getLoginUserInfo().getUser(),
                        receiver, content, true, Utils.now());
                messageDetailListAdapter.addPrivateMsg(privateMsg);
            }
            // This runs after the append, so position refers to an existing item even for a new
            // message. The message is kept, since older messages put in front move it.
            msg = messageDetailListAdapter.getItem(position);
            messageDetailListAdapter.updateMessageState(position, MessageState.SENDING);
            if (!resend) {
                if (emptyMsg.isShown()) {
                    emptyMsg.setVisibility(View.GONE);
                }
                // Only a new message scrolls the list; a resend leaves the view where it is.
                messageDetailListView.smoothScrollToPosition(position + 1);
            }
        }

        @Override
        public JsonNode call() throws Exception {
            Map<String, Object> httpParams = new HashMap<String, Object>();
            // The body carries the partner's screen name under "u" and the completed content under
            // "c".
            httpParams.put("u", screenName);
            httpParams.put("c", content);
            return httpHelper.post("message/add", httpParams);
        }

        @Override
        protected void onSuccess(JsonNode jsonNode) throws Exception {
            // The position is looked up again because older pages loaded meanwhile shift indices:
            // a message sent at index 5 sits at 25 after a 20-item page is put in front.
            position = messageDetailListAdapter.indexOf(msg);
            boolean success = jsonNode.get("success").asBoolean();
            if (success) {
                messageDetailListAdapter.getItem(position).setId(jsonNode.get("id").asText());
                // A null state marks the message as sent, which later lets clickOnMessage offer
                // delete; the id set just before is what DeletePrivateMsgTask posts.
                messageDetailListAdapter.updateMessageState(position, null);
                messageDetailListAdapter.notifyDataSetChanged();
                setResult(RESULT_OK);
            } else {
                // A response whose success flag is false shows its error text and marks the
                // message FAILED, which makes resend available.
                contextToast.show(jsonNode.get("error").asText(), Toast.LENGTH_SHORT);
                messageDetailListAdapter.updateMessageState(position, MessageState.FAILED);
            }
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            super.onException(e);
            // Exceptions also end in FAILED, after the superclass's onException has run.
            position = messageDetailListAdapter.indexOf(msg);
            messageDetailListAdapter.updateMessageState(position, MessageState.FAILED);
        }

        @Override
        protected void processOwnException(Exception e) throws RuntimeException {
            contextToast.show(R.string.toast_send_failed, Toast.LENGTH_SHORT);
        }

        public void execute(String content, int position, boolean resend) {
            this.content = content;
            this.resend = resend;
            this.position = position;
            execute();
        }
    };

    /**
     * Deletes a message on the server after clickOnMessage has already removed it from the
     * adapter; a failure only shows a toast and does not put the item back.
     */
    private class DeletePrivateMsgTask extends QualetoAsyncTask<Void> {
        private String msgId;

        protected DeletePrivateMsgTask(Context context) {
            super(context);
        }

        @Override
        public Void call() throws Exception {
            Map<String, Object> httpParams = new HashMap<String, Object>();
            httpParams.put("mid", msgId);
            httpHelper.postNoResponse("message/detail/delete", httpParams);
            return null;
        }

        @Override
        protected void onSuccess(Void t) throws Exception {
            // The empty view appears only once the request succeeds and no items remain.
            if (messageDetailListAdapter.isEmpty()) {
                emptyMsg.setVisibility(View.VISIBLE);
            }
            setResult(RESULT_OK);
        }

        public void execute(String msgId) {
            this.msgId = msgId;
            execute();
        }

        @Override
        protected void processOwnException(Exception e) throws RuntimeException {
            contextToast.show(R.string.toast_delete_error, Toast.LENGTH_SHORT);
        }
    };

    private class LoadMessageDetailTask extends QualetoAsyncTask<List<MobilePrivateMsg>> {
        /**
         * Starts at 0 and advances only after a non-empty page, so an empty result is requested
         * again with the same number on the next pull.
         */
        private int pageNumber;

        LoadMessageDetailTask(Context context) {
            super(context);
        }

        @Override
        public List<MobilePrivateMsg> call() throws Exception {
            Map<String, Object> httpParams = new HashMap<String, Object>();
            httpParams.put("u", screenName);
            httpParams.put("p", pageNumber);

            return httpHelper.get("message/detail", httpParams,
                    new TypeReference<LinkedList<MobilePrivateMsg>>() {
                    }, "messages");
        }

        @Override
        protected void onSuccess(List<MobilePrivateMsg> privateMsgs) throws Exception {
            // An empty first page means no conversation yet; an empty later page means no older
            // messages remain.
            if (privateMsgs.isEmpty()) {
                if (pageNumber == 0) {
                    emptyMsg.setVisibility(View.VISIBLE);
                } else {
                    contextToast.show(R.string.no_earlier_messages, Toast.LENGTH_SHORT);
                }
            } else {
                emptyMsg.setVisibility(View.GONE);
                // The page is reversed before the adapter's list overload puts it in front of the
                // current items.
                Collections.reverse(privateMsgs);
                messageDetailListAdapter.addPrivateMsg(privateMsgs);
                // Selecting index size keeps the previously first message in view: after 20 items
                // are put in front, that message sits at index 20.
                messageDetailListView.setSelection(privateMsgs.size());
                pageNumber++;
            }
        }

        @Override
        protected void onFinally() throws RuntimeException {
            // Runs after success or failure, so the refresh indicator stops in both cases.
            messageDetailListView.onRefreshComplete();
        }

        @Override
        protected void processOwnException(Exception e) throws RuntimeException {
            contextToast.show(R.string.toast_load_error, Toast.LENGTH_SHORT);
        };
    }
}
