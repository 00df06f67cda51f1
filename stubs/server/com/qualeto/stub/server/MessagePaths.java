/*
 * Part of the stand-in for the app's backend (see StubServer): private messages, kept per pair of
 * users in the Store with their unread state, and the feedback that the app posts (the
 * customer-service chat posts each of its messages as feedback too).
 */
package com.qualeto.stub.server;

import static com.qualeto.stub.server.StubServer.json;

import com.qualeto.model.domain.mobile.MobilePrivateMsg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MessagePaths implements Paths {
    private static final int DETAIL_PAGE_SIZE = 20;

    @Override
    public void register(StubServer server) {
        final Store store = server.store();

        // The inbox (PrivateMsgFragment): one entry a chat, its last message and its size. Seeing
        // the inbox reads the messages received, as the app then clears its unread count.
        server.get("message", request -> {
            String userId = request.user().user.getId();
            List<Map<String, Object>> chatInfos = new ArrayList<Map<String, Object>>();
            for (String partnerId : store.chatPartners(userId)) {
                List<Store.PrivateMsg> chat = store.privateMsgs(userId, partnerId);
                chatInfos.add(json("privateMsg", mobile(store, chat.get(chat.size() - 1)), "totalCount", chat.size()));
            }
            store.markPrivateMsgsRead(userId, null);
            return json("chatInfos", chatInfos);
        });

        // A page (p from 0) of the chat with the user named u, newest first.
        server.get("message/detail", request -> {
            String userId = request.user().user.getId();
            Store.User partner = store.userByScreenName(request.param("u"));
            List<MobilePrivateMsg> page = new ArrayList<MobilePrivateMsg>();
            if (partner != null) {
                List<Store.PrivateMsg> chat = store.privateMsgs(userId, partner.user.getId());
                int end = chat.size() - Integer.parseInt(request.param("p")) * DETAIL_PAGE_SIZE;
                for (int i = end - 1; i >= Math.max(0, end - DETAIL_PAGE_SIZE); i--) {
                    page.add(mobile(store, chat.get(i)));
                }
                store.markPrivateMsgsRead(userId, partner.user.getId());
            }
            return json("messages", page);
        });

        server.post("message/add", request -> {
            String userId = request.user().user.getId();
            Store.User receiver = store.userByScreenName(request.param("u"));
            String content = request.param("c");
            if (receiver == null) {
                return json("success", false, "error", "用户不存在");
            }
            if (content == null || content.isEmpty()) {
                return json("success", false, "error", "私信内容不能为空");
            }
            return json("success", true, "id", store.addPrivateMsg(userId, receiver.user.getId(), content).id);
        });

        server.post("message/detail/delete", request -> {
            store.deletePrivateMsg(request.user().user.getId(), request.param("mid"));
            return null;
        });

        server.post("message/chat/delete", request -> {
            String userId = request.user().user.getId();
            Store.User partner = store.userByScreenName(request.param("u"));
            if (partner != null) {
                store.deleteChat(userId, partner.user.getId());
            }
            return json("success", true);
        });

        // Feedback from anyone: the description, the email of an anonymous sender, the user's id.
        server.post("feedback", request -> {
            Map<String, String> feedback = new LinkedHashMap<String, String>();
            feedback.put("userId", request.userId());
            feedback.put("email", request.param("email"));
            feedback.put("description", request.param("description"));
            store.addFeedback(feedback);
            return null;
        });
    }

    private static MobilePrivateMsg mobile(Store store, Store.PrivateMsg msg) {
        return new MobilePrivateMsg(msg.id, store.userById(msg.senderId).user, store.userById(msg.receiverId).user,
                msg.content, msg.read, msg.creationTime);
    }
}
