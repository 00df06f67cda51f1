/*
 * Shows a private message conversation as chat bubbles, with the login user's own messages drawn
 * on the other side from everyone else's. Messages live in a list in display order, and a
 * SparseArray keyed by list position holds the send state of messages not yet confirmed. Because
 * states are keyed by position, insertion at the front and removal go through shiftMessageStates
 * to move the keys along with their messages. getView draws a sending spinner or failure icon only
 * for messages without an id, and drops the state of any message that has one.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.ThemeContext;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobilePrivateMsg;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.LinkedList;
import java.util.List;

public class MessageDetailListAdapter extends BaseAdapter
{
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private List<MobilePrivateMsg> privateMsgs;
    private String loginUserScreenName;
    /**
     * Own messages get the big padding on the right and others on the left, mirroring the bubble
     * backgrounds.
     */
    private int paddingBig;
    private int paddingSmall;
    private SparseArray<MessageState> messageStates;
    private int paddingVertical;
    /**
     * Read once in the constructor, so rows keep the theme the adapter was created under.
     */
    boolean isDayMode;
    private int mineContentTextColor;
    private int mineContentTextColorNight;
    private int mineTimestampTextColor;
    private int mineTimestampTextColorNight;
    private int contentTextColor;
    private int contentTextColorNight;
    private int timestampTextColor;
    private int timestampTextColorNight;

    public MessageDetailListAdapter(Context context, ImageLoader imageLoader, String loginUserScreenName)
    {
        this.imageLoader = imageLoader;
        this.loginUserScreenName = loginUserScreenName;
        inflater = LayoutInflater.from(context);
        privateMsgs = new LinkedList<MobilePrivateMsg>();
        messageStates = new SparseArray<MessageState>();
        this.paddingBig = context.getResources().getDimensionPixelOffset(R.dimen.dip_22);
        this.paddingSmall = context.getResources().getDimensionPixelOffset(R.dimen.dip_12);
        this.paddingVertical = context.getResources().getDimensionPixelOffset(R.dimen.dip_10);
        this.isDayMode = ((ThemeContext)context).themeMode().isDayMode();

        Resources res = context.getResources();
        this.mineContentTextColor = res.getColor(R.color.message_detail_item_mine_text_content);
        this.mineContentTextColorNight = res.getColor(R.color.message_detail_item_mine_text_content_night);
        this.mineTimestampTextColor= res.getColor(R.color.message_detail_item_mine_timestamp);
        this.mineTimestampTextColorNight= res.getColor(R.color.message_detail_item_mine_timestamp_night);
        this.contentTextColor = res.getColor(R.color.message_detail_item_text_content);
        this.contentTextColorNight = res.getColor(R.color.message_detail_item_text_content_night);
        this.timestampTextColor = res.getColor(R.color.message_detail_item_timestamp);
        this.timestampTextColorNight = res.getColor(R.color.message_detail_item_timestamp_night);
    }

    public void addPrivateMsg(List<MobilePrivateMsg> privateMsgs)
    {
        // Older messages are prepended; here privateMsgs.size() is the size of the argument, which
        // is how far every stored state key must move. E.g. states at 0 and 1 plus 3 prepended
        // messages end up at 3 and 4.
        this.privateMsgs.addAll(0, privateMsgs);
        shiftMessageStates(0, privateMsgs.size());
        notifyDataSetChanged();
    }

    public void addPrivateMsg(MobilePrivateMsg privateMsg)
    {
        // Appends at the end without notifying the list; the row shows after the next notifying
        // call such as updateMessageState.
        this.privateMsgs.add(privateMsg);
    }

    public void updateMessageState(int position, MessageState messageState)
    {
        // position must be the message's current index, e.g. from indexOf, since states follow
        // list positions.
        messageStates.put(position, messageState);
        notifyDataSetChanged();
    }

    /**
     * Removes by position; the states below it move up with their messages.
     */
    public void delete(int position)
    {
        privateMsgs.remove(position);
        messageStates.remove(position);
        // Only keys after the removed one move down; e.g. with states at 2 and 5, delete(2) drops
        // 2 and moves 5 to 4.
        shiftMessageStates(position + 1, -1);
        notifyDataSetChanged();
    }

    private void shiftMessageStates(int from, int delta)
    {
        // Keys are copied into a new array rather than changed in place, so a moved key never
        // overwrites one not yet read. A negative delta is only used after the key at from - 1 has
        // been removed, so no two keys land on the same position.
        SparseArray<MessageState> shifted = new SparseArray<MessageState>();
        for (int i = 0; i < messageStates.size(); i++)
        {
            int key = messageStates.keyAt(i);
            shifted.put(key >= from ? key + delta : key, messageStates.valueAt(i));
        }
        messageStates = shifted;
    }

    @Override
    public int getCount()
    {
        return privateMsgs.size();
    }

    @Override
    public MobilePrivateMsg getItem(int position)
    {
        return privateMsgs.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        MessageDetailItem item;
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.message_detail_item, null);
            item = new MessageDetailItem(convertView);
            convertView.setTag(item);
        }
        else
        {
            item = (MessageDetailItem) convertView.getTag();
        }

        MobilePrivateMsg privateMsg = getItem(position);
        item.messageContent.setText(privateMsg.getContent());
        item.messageTimestamp.setText(Utils.calcDisplayTime(privateMsg.getCreationTime()));

        MobileUser sender = privateMsg.getSender();
        // A message is the user's own when its sender's screen name equals loginUserScreenName,
        // which must not be null.
        if (loginUserScreenName.equals(sender.getScreenName()))
        {
            item.contentContainer.setBackgroundResource(isDayMode ? R.drawable.dialog_mine_bg_right : R.drawable.dialog_mine_bg_right_night);
            item.contentContainer.setPadding(paddingSmall, paddingVertical, paddingBig, paddingVertical);
            // Only one of the two avatar views is visible, and it carries the sender's screen name
            // as its tag.
            item.senderAvatar.setVisibility(View.VISIBLE);
            item.receiverAvatar.setVisibility(View.INVISIBLE);
            item.senderAvatar.setTag(sender.getScreenName());

            item.messageContent.setTextColor(isDayMode ? mineContentTextColor : mineContentTextColorNight);
            item.messageTimestamp.setTextColor(isDayMode ? mineTimestampTextColor : mineTimestampTextColorNight);

            imageLoader.displayAvatar(sender.getImageName(), item.senderAvatar);
        }
        else
        {
            item.contentContainer.setBackgroundResource(isDayMode ? R.drawable.dialog_bg_left : R.drawable.dialog_bg_left_night);
            item.contentContainer.setPadding(paddingBig, paddingVertical, paddingSmall, paddingVertical);
            item.senderAvatar.setVisibility(View.INVISIBLE);
            item.receiverAvatar.setVisibility(View.VISIBLE);
            item.receiverAvatar.setTag(sender.getScreenName());

            item.messageContent.setTextColor(isDayMode ? contentTextColor : contentTextColorNight);
            item.messageTimestamp.setTextColor(isDayMode ? timestampTextColor : timestampTextColorNight);

            imageLoader.displayRoundCornerAvatar(sender.getImageName(), item.receiverAvatar);
        }

        // A message without an id has not been confirmed; with no state stored for it both
        // indicators stay hidden.
        if (privateMsg.getId() == null)
        {
            MessageState messageState = messageStates.get(position);
            if (messageState == MessageState.SENDING)
            {
                item.sending.setVisibility(View.VISIBLE);
                item.sendFailed.setVisibility(View.GONE);
            }
            else if (messageState == MessageState.FAILED)
            {
                item.sending.setVisibility(View.GONE);
                item.sendFailed.setVisibility(View.VISIBLE);
            }
            else
            {
                item.sending.setVisibility(View.GONE);
                item.sendFailed.setVisibility(View.GONE);
            }
        }
        else
        {
            item.sending.setVisibility(View.GONE);
            item.sendFailed.setVisibility(View.GONE);
            // Once the message has an id its state is dropped, so the array only keeps states for
            // messages still unconfirmed.
            messageStates.remove(position);
        }

        // The bubble carries its position as tag so code reading the tag can find the message and
        // its state at that position.
        item.contentContainer.setTag(position);
        return convertView;
    }

    public int indexOf(MobilePrivateMsg privateMsg)
    {
        return privateMsgs.indexOf(privateMsg);
    }

    /**
     * Returns null when the position has no stored state, which includes confirmed messages once
     * their row has been drawn.
     */
    public MessageState getMessageState(int position)
    {
        return messageStates.get(position);
    }

    /**
     * View holder kept as the row's tag so recycled rows skip findViewById.
     */
    private static class MessageDetailItem
    {
        private ImageView receiverAvatar;
        private TextView messageContent;
        private ImageView senderAvatar;
        private TextView messageTimestamp;
        private ImageView sendFailed;
        private ProgressBar sending;
        private RelativeLayout contentContainer;

        public MessageDetailItem(View view)
        {
            receiverAvatar = (ImageView)view.findViewById(R.id.receiver_avatar);
            messageContent = (TextView)view.findViewById(R.id.message_content);
            senderAvatar = (ImageView)view.findViewById(R.id.sender_avatar);
            messageTimestamp = (TextView)view.findViewById(R.id.message_timestamp);
            sendFailed = (ImageView)view.findViewById(R.id.send_failed);
            sending = (ProgressBar)view.findViewById(R.id.sending);
            contentContainer = (RelativeLayout) view.findViewById(R.id.content_container);
        }
    }
}
