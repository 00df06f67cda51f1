/*
 * Lists private-message conversations, each row showing the other participant's avatar and screen
 * name, a count built from the conversation's total, the message content and its display time.
 * getMessageUser picks the other participant by comparing the message receiver's screen name with
 * the logged-in user's. Rows reuse inflated views through a holder kept in the view's plain tag.
 * delete removes one entry and notifies; setChatInfos swaps the whole list without notifying.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobilePrivateMsg;
import com.qualeto.model.domain.mobile.MobilePrivateMsgChatInfo;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.ArrayList;
import java.util.List;

public class ChatInfosListAdapter extends BaseAdapter {

    private Context context;
    private String loginUserScreenName;
    private ImageLoader imageLoader;
    private List<MobilePrivateMsgChatInfo> chatInfos;
    private LayoutInflater inflater;

    public ChatInfosListAdapter(Context context, String loginUserScreenName, ImageLoader imageLoader) {
        this.context = context;
        this.loginUserScreenName = loginUserScreenName;
        this.imageLoader = imageLoader;
        chatInfos = new ArrayList<MobilePrivateMsgChatInfo>();
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * location must lie in 0 to getCount() minus 1, or List.remove throws
     * IndexOutOfBoundsException.
     */
    public void delete(int location) {
        chatInfos.remove(location);
        notifyDataSetChanged();
    }

    /**
     * If the receiver is the logged-in user, the sender is returned, otherwise the receiver. For
     * example, with login "a", receiver "a" and sender "b" this yields b, and with receiver "b" it
     * also yields b. loginUserScreenName must be non-null.
     */
    public MobileUser getMessageUser(MobilePrivateMsgChatInfo chatInfo) {
        MobilePrivateMsg privateMsg = chatInfo.getPrivateMsg();
        return loginUserScreenName.equals(privateMsg.getReceiver().getScreenName()) ?
                privateMsg.getSender() : privateMsg.getReceiver();
    }

    @Override
    public int getCount() {
        return chatInfos.size();
    }

    @Override
    public MobilePrivateMsgChatInfo getItem(int position) {
        return chatInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public List<MobilePrivateMsgChatInfo> getChatInfos() {
        return chatInfos;
    }

    /**
     * Unlike delete, this does not call notifyDataSetChanged, so an attached list redraws only
     * once the caller notifies.
     */
    public void setChatInfos(List<MobilePrivateMsgChatInfo> chatInfos) {
        this.chatInfos = chatInfos;
    }

    private static class MessageListItem {
        private ImageView avatar;
        private TextView screenName;
        private TextView chatCount;
        private TextView content;
        private TextView timestamp;

        public MessageListItem(View item) {
            avatar = (ImageView) item.findViewById(R.id.avatar);
            screenName = (TextView) item.findViewById(R.id.screen_name);
            chatCount = (TextView) item.findViewById(R.id.total_count);
            content = (TextView) item.findViewById(R.id.content);
            timestamp = (TextView) item.findViewById(R.id.creation_time);
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        MessageListItem holder;
        // A recycled view whose tag is null carries no holder, so it is replaced by a freshly
        // inflated one.
        if (view == null || view.getTag() == null) {
            view = inflater.inflate(R.layout.chat_info, parent, false);
            holder = new MessageListItem(view);
            view.setTag(holder);
        } else {
            holder = (MessageListItem) view.getTag();
        }

        MobilePrivateMsgChatInfo item = getItem(position);
        MobileUser messageUser = getMessageUser(item);
        imageLoader.displayRoundAvatarByName(messageUser.getImageName(), holder.avatar);
        // The avatar is tagged with the participant's screen name so code reading that view later
        // can tell which user it shows.
        holder.avatar.setTag(messageUser.getScreenName());
        holder.screenName.setText(messageUser.getScreenName());
        // The chat_count string resource is formatted with the conversation's total count.
        holder.chatCount.setText(context.getString(R.string.chat_count, item.getTotalCount()));
        holder.content.setText(item.getPrivateMsg().getContent());
        holder.timestamp.setText(Utils.calcDisplayTime(item.getPrivateMsg().getCreationTime()));

        return view;
    }
}
