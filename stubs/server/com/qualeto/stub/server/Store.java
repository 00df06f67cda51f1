/*
 * Part of the stand-in for the app's backend (see StubServer): the server's whole state, kept in
 * memory and seeded from seed.json (beside this file, on the test class path) at each reset. Each
 * area keeps its data here, behind small methods, and reads its section of the seed in reset().
 */
package com.qualeto.stub.server;

import com.qualeto.model.domain.mobile.MobileSocialConnectApp;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.service.JacksonMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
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

    /**
     * An account on Sina or QQ Weibo, the outside service the app signs in with: the token its
     * single sign-on hands out, its friends there (account ids), the app user it is bound to
     * (null when none) with his sync settings, and what the app published on it.
     */
    public static final class WeiboAccount {
        public String id;
        public MobileSocialConnectApp app;
        public String screenName;
        public String avatarUrl;
        public String token;
        public List<String> friends = new ArrayList<String>();
        public String userId;
        public String likeFormat;
        public boolean syncLike;
        public boolean syncComment;
        public boolean syncCommentLike;
        public List<String> published = new ArrayList<String>();

        WeiboAccount() {
        }
    }

    private final JacksonMapper jacksonMapper;

    private final List<User> users = new ArrayList<User>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final List<Map<String, String>> crashReports = new ArrayList<Map<String, String>>();
    private final Map<String, Set<String>> followings = new HashMap<String, Set<String>>();
    private final Map<String, byte[]> avatars = new HashMap<String, byte[]>();
    private final List<WeiboAccount> weiboAccounts = new ArrayList<WeiboAccount>();
    private final Map<String, String> weiboGrants = new HashMap<String, String>();
    private final Map<String, String> requestTokenSecrets = new HashMap<String, String>();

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
        users.addAll(section(seed, "users", new TypeReference<List<User>>() {
        }));
        followings.clear();
        avatars.clear();
        weiboAccounts.clear();
        weiboGrants.clear();
        requestTokenSecrets.clear();
        weiboAccounts.addAll(section(seed, "weiboAccounts", new TypeReference<List<WeiboAccount>>() {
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

    /**
     * A new user with a name of his own; email and password are null for one who signs in with
     * Weibo.
     */
    public synchronized User addUser(String email, String password, String screenName) {
        User user = new User();
        user.email = email;
        user.password = password;
        int number = users.size() + 1;
        while (userById("u" + number) != null) {
            number++;
        }
        String id = "u" + number;
        user.user = new MobileUser(id, screenName, "user" + id, null, null);
        users.add(user);
        return user;
    }

    /**
     * Replaces the user as the app sees him (screen name, avatar, profile text).
     */
    public synchronized void updateUser(User user, String screenName, String imageName, String description) {
        MobileUser old = user.user;
        user.user = new MobileUser(old.getId(), screenName, old.getName(), imageName, description);
    }

    public synchronized void setAvatar(User user, byte[] png) {
        String imageName = user.user.getId() + "-" + UUID.randomUUID().toString().substring(0, 8) + ".png";
        avatars.put(imageName, png);
        updateUser(user, user.user.getScreenName(), imageName, user.user.getDescription());
    }

    public synchronized byte[] avatar(String imageName) {
        return avatars.get(imageName);
    }

    public synchronized User userByName(String name) {
        for (User user : users) {
            if (user.user.getName().equals(name)) {
                return user;
            }
        }
        return null;
    }

    // ---- follows -------------------------------------------------------------------------------

    public synchronized void setFollowing(String userId, String followedUserId, boolean following) {
        Set<String> followed = followings.computeIfAbsent(userId, id -> new LinkedHashSet<String>());
        if (following) {
            followed.add(followedUserId);
        } else {
            followed.remove(followedUserId);
        }
    }

    /**
     * The ids of the users that a user follows, in the order he followed them.
     */
    public synchronized List<String> followings(String userId) {
        return new ArrayList<String>(followings.getOrDefault(userId, new LinkedHashSet<String>()));
    }

    // ---- Weibo accounts ------------------------------------------------------------------------

    public synchronized List<WeiboAccount> weiboAccounts(MobileSocialConnectApp app) {
        List<WeiboAccount> accounts = new ArrayList<WeiboAccount>();
        for (WeiboAccount account : weiboAccounts) {
            if (account.app == app) {
                accounts.add(account);
            }
        }
        return accounts;
    }

    public synchronized WeiboAccount weiboAccount(String id) {
        for (WeiboAccount account : weiboAccounts) {
            if (account.id.equals(id)) {
                return account;
            }
        }
        return null;
    }

    public synchronized WeiboAccount weiboAccountByToken(MobileSocialConnectApp app, String token) {
        for (WeiboAccount account : weiboAccounts(app)) {
            if (account.token.equals(token)) {
                return account;
            }
        }
        return null;
    }

    /**
     * The account of this app that the user has bound, or null.
     */
    public synchronized WeiboAccount boundWeiboAccount(String userId, MobileSocialConnectApp app) {
        for (WeiboAccount account : weiboAccounts(app)) {
            if (userId.equals(account.userId)) {
                return account;
            }
        }
        return null;
    }

    /**
     * Binds the account to the user, in place of the account of the same app he had.
     */
    public synchronized void bind(WeiboAccount account, String userId) {
        WeiboAccount old = boundWeiboAccount(userId, account.app);
        if (old != null) {
            old.userId = null;
        }
        account.userId = userId;
    }

    /**
     * A one-time grant that an authorize page hands out for an account (the OAuth code, or the
     * verifier of a request token).
     */
    public synchronized String grant(WeiboAccount account) {
        String grant = UUID.randomUUID().toString().replace("-", "");
        weiboGrants.put(grant, account.id);
        return grant;
    }

    /**
     * The account of a grant of this app, used up; null for an unknown grant.
     */
    public synchronized WeiboAccount takeGrant(MobileSocialConnectApp app, String grant) {
        String accountId = grant == null ? null : weiboGrants.remove(grant);
        WeiboAccount account = accountId == null ? null : weiboAccount(accountId);
        return account != null && account.app == app ? account : null;
    }

    /**
     * A new request token (of an OAuth 1 authorization, as QQ's), keyed to its secret.
     */
    public synchronized String[] newRequestToken() {
        String[] tokenAndSecret = {UUID.randomUUID().toString().replace("-", ""), UUID.randomUUID().toString()};
        requestTokenSecrets.put(tokenAndSecret[0], tokenAndSecret[1]);
        return tokenAndSecret;
    }

    /**
     * The request token is used up when its secret is right.
     */
    public synchronized boolean takeRequestToken(String token, String secret) {
        return secret != null && token != null && secret.equals(requestTokenSecrets.get(token))
                && requestTokenSecrets.remove(token) != null;
    }

    public synchronized void publish(WeiboAccount account, String text) {
        account.published.add(text);
    }

    // ---- crash reports -------------------------------------------------------------------------

    public synchronized void addCrashReport(Map<String, String> report) {
        crashReports.add(new LinkedHashMap<String, String>(report));
    }

    public synchronized List<Map<String, String>> crashReports() {
        return new ArrayList<Map<String, String>>(crashReports);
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
