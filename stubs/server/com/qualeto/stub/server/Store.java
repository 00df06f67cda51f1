/*
 * Part of the stand-in for the app's backend (see StubServer): the server's whole state, kept in
 * memory and seeded from seed.json (beside this file, on the test class path) at each reset. Each
 * area keeps its data here, behind small methods, and reads its section of the seed in reset().
 */
package com.qualeto.stub.server;

import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.service.JacksonMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

public final class Store {

    /**
     * A registered user: the credentials and the user as the app sees it.
     */
    public static final class User {
        public String email;
        public String password;
        public MobileUser user;

        User() {
        }
    }

    /**
     * A session that the "sid" cookie names: a visitor's (userId null) or a user's.
     */
    public static final class Session {
        public final String token;
        public final String userId;

        Session(String token, String userId) {
            this.token = token;
            this.userId = userId;
        }
    }

    private final JacksonMapper jacksonMapper;

    private final List<User> users = new ArrayList<User>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final List<Map<String, String>> crashReports = new ArrayList<Map<String, String>>();
    private final Map<String, List<PrivateMsg>> privateMsgs = new LinkedHashMap<String, List<PrivateMsg>>();
    private final List<Map<String, String>> feedbacks = new ArrayList<Map<String, String>>();
    private int lastPrivateMsgId;

    Store(JacksonMapper jacksonMapper) {
        this.jacksonMapper = jacksonMapper;
        reset();
    }

    /**
     * Forgets everything and loads the seed again, section by section.
     */
    public synchronized void reset() {
        JsonNode seed = readSeed();
        users.clear();
        sessions.clear();
        crashReports.clear();
        privateMsgs.clear();
        feedbacks.clear();
        users.addAll(section(seed, "users", new TypeReference<List<User>>() {
        }));
    }

    // ---- users and sessions --------------------------------------------------------------------

    public synchronized List<User> users() {
        return new ArrayList<User>(users);
    }

    public synchronized User userByEmail(String email) {
        for (User user : users) {
            if (user.email != null && user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    public synchronized User userById(String id) {
        for (User user : users) {
            if (user.user.getId().equals(id)) {
                return user;
            }
        }
        return null;
    }

    public synchronized User userByScreenName(String screenName) {
        for (User user : users) {
            if (user.user.getScreenName().equals(screenName)) {
                return user;
            }
        }
        return null;
    }

    /**
     * The user with this email and password, or null.
     */
    public synchronized User checkPassword(String email, String password) {
        User user = userByEmail(email);
        return user != null && user.password.equals(password) ? user : null;
    }

    /**
     * A new session for a user, or for a visitor when user is null.
     */
    public synchronized Session openSession(User user) {
        Session session = new Session(UUID.randomUUID().toString().replace("-", ""),
                user == null ? null : user.user.getId());
        sessions.put(session.token, session);
        return session;
    }

    public synchronized Session session(String token) {
        return token == null ? null : sessions.get(token);
    }

    // ---- crash reports -------------------------------------------------------------------------

    public synchronized void addCrashReport(Map<String, String> report) {
        crashReports.add(new LinkedHashMap<String, String>(report));
    }

    public synchronized List<Map<String, String>> crashReports() {
        return new ArrayList<Map<String, String>>(crashReports);
    }

    // ---- private messages and feedback ---------------------------------------------------------

    /**
     * A private message between two users; a user who deleted it (or the whole chat) sees it no
     * more, the other one still does.
     */
    public static final class PrivateMsg {
        public final String id;
        public final String senderId;
        public final String receiverId;
        public final String content;
        public final Date creationTime = new Date();
        public boolean read;
        final int seq;
        final Set<String> deletedBy = new HashSet<String>();

        PrivateMsg(int seq, String senderId, String receiverId, String content) {
            this.seq = seq;
            this.id = "m" + seq;
            this.senderId = senderId;
            this.receiverId = receiverId;
            this.content = content;
        }
    }

    /**
     * Stores a message from one user to another, unread, and returns it.
     */
    public synchronized PrivateMsg addPrivateMsg(String senderId, String receiverId, String content) {
        PrivateMsg msg = new PrivateMsg(++lastPrivateMsgId, senderId, receiverId, content);
        privateMsgs.computeIfAbsent(pairKey(senderId, receiverId), k -> new ArrayList<PrivateMsg>()).add(msg);
        return msg;
    }

    /**
     * The messages of the chat between userId and partnerId that userId sees, oldest first.
     */
    public synchronized List<PrivateMsg> privateMsgs(String userId, String partnerId) {
        List<PrivateMsg> visible = new ArrayList<PrivateMsg>();
        for (PrivateMsg msg : privateMsgs.getOrDefault(pairKey(userId, partnerId), new ArrayList<PrivateMsg>())) {
            if (!msg.deletedBy.contains(userId)) {
                visible.add(msg);
            }
        }
        return visible;
    }

    /**
     * The ids of the users that userId has a chat with, the latest chat first.
     */
    public synchronized List<String> chatPartners(String userId) {
        final Map<String, Integer> lastMsgs = new HashMap<String, Integer>();
        for (List<PrivateMsg> chat : privateMsgs.values()) {
            for (PrivateMsg msg : chat) {
                String partner = msg.senderId.equals(userId) ? msg.receiverId
                        : msg.receiverId.equals(userId) ? msg.senderId : null;
                if (partner != null && !msg.deletedBy.contains(userId)) {
                    lastMsgs.put(partner, msg.seq);
                }
            }
        }
        List<String> partners = new ArrayList<String>(lastMsgs.keySet());
        partners.sort((one, other) -> lastMsgs.get(other) - lastMsgs.get(one));
        return partners;
    }

    /**
     * Marks the messages that userId received read: from partnerId, or from anyone when it is null.
     */
    public synchronized void markPrivateMsgsRead(String userId, String partnerId) {
        for (List<PrivateMsg> chat : privateMsgs.values()) {
            for (PrivateMsg msg : chat) {
                if (msg.receiverId.equals(userId) && (partnerId == null || msg.senderId.equals(partnerId))) {
                    msg.read = true;
                }
            }
        }
    }

    /**
     * How many messages userId received and has not read (the main screen's unread private-message
     * count).
     */
    public synchronized int unreadPrivateMsgCount(String userId) {
        int count = 0;
        for (List<PrivateMsg> chat : privateMsgs.values()) {
            for (PrivateMsg msg : chat) {
                if (msg.receiverId.equals(userId) && !msg.read && !msg.deletedBy.contains(userId)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Deletes one message of userId's chats for userId.
     */
    public synchronized void deletePrivateMsg(String userId, String msgId) {
        for (List<PrivateMsg> chat : privateMsgs.values()) {
            for (PrivateMsg msg : chat) {
                if (msg.id.equals(msgId) && (msg.senderId.equals(userId) || msg.receiverId.equals(userId))) {
                    msg.deletedBy.add(userId);
                }
            }
        }
    }

    /**
     * Deletes the whole chat between userId and partnerId for userId.
     */
    public synchronized void deleteChat(String userId, String partnerId) {
        for (PrivateMsg msg : privateMsgs.getOrDefault(pairKey(userId, partnerId), new ArrayList<PrivateMsg>())) {
            msg.deletedBy.add(userId);
        }
    }

    public synchronized void addFeedback(Map<String, String> feedback) {
        feedbacks.add(new LinkedHashMap<String, String>(feedback));
    }

    public synchronized List<Map<String, String>> feedbacks() {
        return new ArrayList<Map<String, String>>(feedbacks);
    }

    private static String pairKey(String userId, String otherId) {
        return userId.compareTo(otherId) < 0 ? userId + "|" + otherId : otherId + "|" + userId;
    }

    // ---- seed ----------------------------------------------------------------------------------

    private JsonNode readSeed() {
        try (InputStream in = Store.class.getResourceAsStream("seed.json")) {
            return jacksonMapper.createNode(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read seed.json", e);
        }
    }

    private <T> T section(JsonNode seed, String name, TypeReference<T> typeRef) {
        try {
            return jacksonMapper.fromJson(seed, typeRef, name);
        } catch (JacksonMapper.JacksonException e) {
            throw new IllegalStateException("Bad seed section " + name, e);
        }
    }
}
