/*
 * Part of the stand-in for the app's backend (see StubServer): the server's whole state, kept in
 * memory and seeded from seed.json (beside this file, on the test class path) at each reset. Each
 * area keeps its data here, behind small methods, and reads its section of the seed in reset().
 */
package com.qualeto.stub.server;

import com.qualeto.model.domain.mobile.MobilePrompt;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.service.JacksonMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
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
    private final Map<String, Set<MobilePrompt>> prompts = new HashMap<String, Set<MobilePrompt>>();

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
        prompts.clear();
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

    // ---- first-action prompts a user has seen (the login user's details list them) -------------

    public synchronized void addPrompt(String userId, MobilePrompt prompt) {
        prompts.computeIfAbsent(userId, id -> EnumSet.noneOf(MobilePrompt.class)).add(prompt);
    }

    public synchronized Set<MobilePrompt> prompts(String userId) {
        Set<MobilePrompt> seen = prompts.get(userId);
        return seen == null ? EnumSet.noneOf(MobilePrompt.class) : EnumSet.copyOf(seen);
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
