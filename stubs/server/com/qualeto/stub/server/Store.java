/*
 * Part of the stand-in for the app's backend (see StubServer): the server's whole state, kept in
 * memory and seeded from seed.json (beside this file, on the test class path) at each reset. Each
 * area keeps its data here, behind small methods, and reads its section of the seed in reset().
 */
package com.qualeto.stub.server;

import com.qualeto.model.domain.mobile.MobilePrivacy;
import com.qualeto.model.domain.mobile.MobilePrompt;
import com.qualeto.model.domain.mobile.MobileSubscription;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;
import com.qualeto.model.domain.mobile.MobileNotification;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.service.JacksonMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.regex.Matcher;
import java.util.function.Consumer;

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
     * An article: the item as lists show it, its content, and its likes. likes are what the seed
     * gives; the likes of the store's own owners are LIKED records, and its comments are counted
     * from those the store holds.
     */
    public static final class Article {
        public String id;
        /**
         * The subscription (channel) it comes from.
         */
        public String channelId;
        public String title;
        public String websiteName;
        public String thumbnailUrl;
        /**
         * How long before the seed is loaded it was published.
         */
        public int hoursAgo;
        public Date displayTime;
        /**
         * The article's html; an image stands in it as <img id="imageId" ...>.
         */
        public String content;
        public List<String> bigImageIds = new ArrayList<String>();
        public int likes;

        Article() {
        }
    }

    /**
     * A collection folder of an owner, its articles newest first.
     */
    public static final class Folder {
        public String id;
        public String name;
        public String owner;
        public MobilePrivacy privacy = MobilePrivacy.PUBLIC;
        public List<String> itemIds = new ArrayList<String>();
        public Date lastUpdateTime;

        Folder() {
        }
    }

    /**
     * An owner's action on an article, as "record" takes it: LIKED, DISLIKED, VIEWED...
     */
    public static final class Record {
        public String owner;
        public String itemId;
        public String action;
        /**
         * When it was recorded (a seed record: when the seed was loaded).
         */
        public Date time = new Date();

        Record() {
        }
    }

    /**
     * The newest version of the app, which "android/update" compares with the running one.
     */
    public static final class AppUpdate {
        public String newestVersion;
        /**
         * The oldest version still supported; older ones must update.
         */
        public String oldestSupportedVersion;
        public String releaseNote;
        public String downloadUrl;

        AppUpdate() {
        }
    }

    /**
     * A user's unread counters, as the main screen polls them; the areas that make notifications
     * count them here.
     */
    public static final class UnreadCount {
        public int numNotification;
        public int numMsg;
        public int numFollowNotification;
        public int numFriendNotification;
    }

    /**
     * A channel as the subscription center offers it: its type (SITE, KEYWORD, HOT), the
     * categories it is listed under, and its subscribers before the store's owners.
     */
    public static final class CatalogEntry {
        public String channelId;
        public String type;
        public List<String> categories = new ArrayList<String>();
        public int subscribers;

        CatalogEntry() {
        }
    }

    public static final String READ_IT_LATER = "待读";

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

    /**
     * What a user is told: another user (eventUserId) followed him, or did something about an
     * article (itemId) or a comment on it (commentId).
     */
    public static final class Notification {
        public String userId;
        public MobileNotification.MobileNotificationType type;
        public String eventUserId;
        public Date time = new Date();
        public String itemId;
        public String commentId;

        Notification() {
        }
    }

    private final JacksonMapper jacksonMapper;

    private final List<User> users = new ArrayList<User>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Map<String, Session> deviceSessions = new HashMap<String, Session>();
    private final List<Map<String, String>> crashReports = new ArrayList<Map<String, String>>();
    private final Map<String, List<PrivateMsg>> privateMsgs = new LinkedHashMap<String, List<PrivateMsg>>();
    private final List<Map<String, String>> feedbacks = new ArrayList<Map<String, String>>();
    private int lastPrivateMsgId;
    private final List<MobileSubscription> channels = new ArrayList<MobileSubscription>();
    private final List<String> defaultSubscriptions = new ArrayList<String>();
    private final Map<String, List<String>> subscriptions = new HashMap<String, List<String>>();
    private final List<Article> articles = new ArrayList<Article>();
    private final List<Folder> folders = new ArrayList<Folder>();
    private final List<Record> records = new ArrayList<Record>();
    private final Map<String, List<String>> tracked = new HashMap<String, List<String>>();
    private final Map<String, List<String>> guesses = new HashMap<String, List<String>>();
    private final Map<String, UnreadCount> unreadCounts = new HashMap<String, UnreadCount>();
    private AppUpdate appUpdate;
    private final List<CatalogEntry> catalog = new ArrayList<CatalogEntry>();
    private final Map<String, Set<MobilePrompt>> prompts = new HashMap<String, Set<MobilePrompt>>();
    private final Map<String, Set<String>> followings = new HashMap<String, Set<String>>();
    private final List<String> defaultGroups = new ArrayList<String>();
    private final Map<String, Map<String, Set<String>>> groups = new HashMap<String, Map<String, Set<String>>>();
    private final List<Notification> notifications = new ArrayList<Notification>();
    private Consumer<Notification> notificationListener;
    private static final Pattern AT_SCREEN_NAME = Pattern.compile("@([\\p{InCJK_Unified_Ideographs}\\p{Alnum}_-]{2,14})");
    private final Map<String, byte[]> avatars = new HashMap<String, byte[]>();
    private final List<WeiboAccount> weiboAccounts = new ArrayList<WeiboAccount>();
    private final Map<String, String> weiboGrants = new HashMap<String, String>();
    private final Map<String, String> requestTokenSecrets = new HashMap<String, String>();
    private final Map<String, String> linkArticles = new HashMap<String, String>();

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
        deviceSessions.clear();
        crashReports.clear();
        privateMsgs.clear();
        feedbacks.clear();
        prompts.clear();
        linkArticles.clear();
        users.addAll(section(seed, "users", new TypeReference<List<User>>() {
        }));
        resetContent(seed);
        catalog.clear();
        catalog.addAll(section(seed, "subscriptionCatalog", new TypeReference<List<CatalogEntry>>() {
        }));
        followings.clear();
        resetSocial(seed);
        avatars.clear();
        weiboAccounts.clear();
        weiboGrants.clear();
        requestTokenSecrets.clear();
        weiboAccounts.addAll(section(seed, "weiboAccounts", new TypeReference<List<WeiboAccount>>() {
        }));
        resetComments(seed);
        resetSettings(seed);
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

    /**
     * The visitor session of a device: the same one each time the device authenticates, so that
     * its subscriptions and read-later articles stay its own.
     */
    public synchronized Session deviceSession(String deviceId) {
        Session session = deviceSessions.get(deviceId);
        if (session == null) {
            session = openSession(null);
            deviceSessions.put(deviceId, session);
        }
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

    // ---- content: channels, articles, collections, records (the reader's core) ---------------

    private void resetContent(JsonNode seed) {
        channels.clear();
        defaultSubscriptions.clear();
        subscriptions.clear();
        articles.clear();
        folders.clear();
        records.clear();
        tracked.clear();
        guesses.clear();
        unreadCounts.clear();
        channels.addAll(section(seed, "channels", new TypeReference<List<MobileSubscription>>() {
        }));
        defaultSubscriptions.addAll(section(seed, "defaultSubscriptions", new TypeReference<List<String>>() {
        }));
        long now = System.currentTimeMillis();
        for (Article article : section(seed, "articles", new TypeReference<List<Article>>() {
        })) {
            article.displayTime = new Date(now - TimeUnit.HOURS.toMillis(article.hoursAgo));
            articles.add(article);
        }
        Collections.sort(articles, NEWEST_FIRST);
        for (Folder folder : section(seed, "folders", new TypeReference<List<Folder>>() {
        })) {
            folder.lastUpdateTime = new Date(now);
            folders.add(folder);
        }
        records.addAll(section(seed, "records", new TypeReference<List<Record>>() {
        }));
        appUpdate = section(seed, "appUpdate", new TypeReference<AppUpdate>() {
        });
    }

    private static final Comparator<Article> NEWEST_FIRST = new Comparator<Article>() {
        @Override
        public int compare(Article a, Article b) {
            return b.displayTime.compareTo(a.displayTime);
        }
    };

    /**
     * Every channel (subscription) the server offers.
     */
    public synchronized List<MobileSubscription> channels() {
        return new ArrayList<MobileSubscription>(channels);
    }

    public synchronized MobileSubscription channel(String id) {
        for (MobileSubscription channel : channels) {
            if (channel.getId().equals(id)) {
                return channel;
            }
        }
        return null;
    }

    /**
     * The channels an owner (see Request.owner()) subscribes to, in the owner's order; a new
     * owner starts with the seed's default subscriptions.
     */
    public synchronized List<MobileSubscription> subscriptions(String owner) {
        List<MobileSubscription> result = new ArrayList<MobileSubscription>();
        for (String id : subscriptionIds(owner)) {
            result.add(channel(id));
        }
        return result;
    }

    /**
     * Subscribes, unsubscribes or reorders: the owner's subscriptions become these channels.
     */
    public synchronized void setSubscriptions(String owner, List<String> channelIds) {
        subscriptions.put(owner, new ArrayList<String>(channelIds));
    }

    private List<String> subscriptionIds(String owner) {
        List<String> ids = subscriptions.get(owner);
        return ids != null ? ids : defaultSubscriptions;
    }

    public synchronized Article article(String id) {
        for (Article article : articles) {
            if (article.id.equals(id)) {
                return article;
            }
        }
        return null;
    }

    /**
     * A channel's articles, newest first.
     */
    public synchronized List<Article> articles(String channelId) {
        List<Article> result = new ArrayList<Article>();
        for (Article article : articles) {
            if (article.channelId.equals(channelId)) {
                result.add(article);
            }
        }
        return result;
    }

    /**
     * Publishes an article in a channel, now; it gets a new id.
     */
    public synchronized Article addArticle(String channelId, String title, String websiteName, String content) {
        Article article = new Article();
        article.id = "a" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        article.channelId = channelId;
        article.title = title;
        article.websiteName = websiteName;
        article.content = content;
        article.displayTime = new Date();
        articles.add(0, article);
        return article;
    }

    /**
     * The owner's guess list, made again when refresh is set (or when there is none yet): the
     * newest articles the owner has neither disliked nor been shown (see track), and when every
     * article has been shown, the newest not disliked ones again.
     */
    public synchronized List<Article> guess(String owner, boolean refresh, int size) {
        List<String> ids = guesses.get(owner);
        if (ids == null || refresh) {
            ids = new ArrayList<String>();
            List<String> shown = trackedIds(owner);
            for (boolean skipShown : new boolean[] {true, false}) {
                for (Article article : articles) {
                    if (ids.size() < size && !(skipShown && shown.contains(article.id))
                            && !hasRecord(owner, article.id, "DISLIKED") && !ids.contains(article.id)) {
                        ids.add(article.id);
                    }
                }
                if (!ids.isEmpty()) {
                    break;
                }
            }
            guesses.put(owner, ids);
        }
        List<Article> result = new ArrayList<Article>();
        for (String id : ids) {
            if (!hasRecord(owner, id, "DISLIKED")) {
                result.add(article(id));
            }
        }
        return result;
    }

    /**
     * The articles an owner has been shown in the guess list ("tracker").
     */
    public synchronized void track(String owner, List<String> itemIds) {
        List<String> ids = trackedIds(owner);
        for (String id : itemIds) {
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
    }

    public synchronized List<String> trackedIds(String owner) {
        List<String> ids = tracked.get(owner);
        if (ids == null) {
            ids = new ArrayList<String>();
            tracked.put(owner, ids);
        }
        return ids;
    }

    // ---- records -------------------------------------------------------------------------------

    /**
     * Records an owner's action on an article once.
     */
    public synchronized void record(String owner, String itemId, String action) {
        if (!hasRecord(owner, itemId, action)) {
            Record record = new Record();
            record.owner = owner;
            record.itemId = itemId;
            record.action = action;
            records.add(record);
        }
    }

    /**
     * Takes an action back (an unlike).
     */
    public synchronized void deleteRecord(String owner, String itemId, String action) {
        for (Record record : new ArrayList<Record>(records)) {
            if (record.owner.equals(owner) && record.itemId.equals(itemId) && record.action.equals(action)) {
                records.remove(record);
            }
        }
    }

    public synchronized boolean hasRecord(String owner, String itemId, String action) {
        return owners(itemId, action).contains(owner);
    }

    /**
     * The owners who did this action on the article, in order.
     */
    public synchronized List<String> owners(String itemId, String action) {
        List<String> owners = new ArrayList<String>();
        for (Record record : records) {
            if (record.itemId.equals(itemId) && record.action.equals(action)) {
                owners.add(record.owner);
            }
        }
        return owners;
    }

    public synchronized List<Record> records() {
        return new ArrayList<Record>(records);
    }

    // ---- collections ---------------------------------------------------------------------------

    /**
     * An owner's folder by name, or null; the read-later folder always exists.
     */
    public synchronized Folder folder(String owner, String name) {
        for (Folder folder : folders) {
            if (folder.owner.equals(owner) && folder.name.equals(name)) {
                return folder;
            }
        }
        return READ_IT_LATER.equals(name) ? addFolder(owner, name) : null;
    }

    /**
     * An owner's folders, the read-later folder first.
     */
    public synchronized List<Folder> folders(String owner) {
        folder(owner, READ_IT_LATER);
        List<Folder> result = new ArrayList<Folder>();
        for (Folder folder : folders) {
            if (folder.owner.equals(owner)) {
                result.add(READ_IT_LATER.equals(folder.name) ? 0 : result.size(), folder);
            }
        }
        return result;
    }

    public synchronized Folder addFolder(String owner, String name) {
        Folder folder = new Folder();
        folder.id = "f" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        folder.owner = owner;
        folder.name = name;
        folder.lastUpdateTime = new Date();
        folders.add(folder);
        return folder;
    }

    public synchronized void removeFolder(Folder folder) {
        folders.remove(folder);
    }

    /**
     * Puts articles at the top of a folder (an article already in it moves up).
     */
    public synchronized void addToFolder(Folder folder, List<String> itemIds) {
        for (String id : itemIds) {
            folder.itemIds.remove(id);
            folder.itemIds.add(0, id);
        }
        folder.lastUpdateTime = new Date();
    }

    public synchronized void removeFromFolder(Folder folder, List<String> itemIds) {
        folder.itemIds.removeAll(itemIds);
        folder.lastUpdateTime = new Date();
    }

    /**
     * A folder's articles, newest added first.
     */
    public synchronized List<Article> folderArticles(Folder folder) {
        List<Article> result = new ArrayList<Article>();
        for (String id : folder.itemIds) {
            result.add(article(id));
        }
        return result;
    }

    // ---- app update and unread counters --------------------------------------------------------

    /**
     * The live update info: a test may change it.
     */
    public synchronized AppUpdate appUpdate() {
        return appUpdate;
    }

    /**
     * A user's live unread counters; numMsg is the count of his unread messages.
     */
    public synchronized UnreadCount unreadCount(String userId) {
        UnreadCount count = unreadCounts.get(userId);
        if (count == null) {
            count = new UnreadCount();
            unreadCounts.put(userId, count);
        }
        count.numMsg = unreadPrivateMsgCount(userId);
        return count;
    }

    // ---- articles as the article screen reads them, and the links shared into the app ---------

    /**
     * The folders (of any owner) that hold the article.
     */
    public synchronized List<Folder> foldersWith(String itemId) {
        List<Folder> result = new ArrayList<Folder>();
        for (Folder folder : folders) {
            if (folder.itemIds.contains(itemId)) {
                result.add(folder);
            }
        }
        return result;
    }

    /**
     * The article made of a web page shared into the app, or null.
     */
    public synchronized Article linkArticle(String url) {
        String id = linkArticles.get(url);
        return id == null ? null : article(id);
    }

    /**
     * Makes the article of a shared web page, in no channel.
     */
    public synchronized Article addLinkArticle(String url, String title, String content) {
        Article article = addArticle("", title, null, content);
        linkArticles.put(url, article.id);
        return article;
    }

    // ---- first-action prompts a user has seen (the login user's details list them) -------------

    public synchronized void addPrompt(String userId, MobilePrompt prompt) {
        prompts.computeIfAbsent(userId, id -> EnumSet.noneOf(MobilePrompt.class)).add(prompt);
    }

    public synchronized Set<MobilePrompt> prompts(String userId) {
        Set<MobilePrompt> seen = prompts.get(userId);
        return seen == null ? EnumSet.noneOf(MobilePrompt.class) : EnumSet.copyOf(seen);
    }

    // ---- social: groups and notifications -------------------------------------------------------

    private void resetSocial(JsonNode seed) {
        defaultGroups.clear();
        groups.clear();
        notifications.clear();
        defaultGroups.addAll(section(seed, "defaultGroups", new TypeReference<List<String>>() {
        }));
    }

    /**
     * The groups a user puts his followings in, by name, with their members' ids; a user starts
     * with the seed's default groups.
     */
    private Map<String, Set<String>> groupMap(String userId) {
        Map<String, Set<String>> userGroups = groups.get(userId);
        if (userGroups == null) {
            userGroups = new LinkedHashMap<String, Set<String>>();
            for (String name : defaultGroups) {
                userGroups.put(name, new LinkedHashSet<String>());
            }
            groups.put(userId, userGroups);
        }
        return userGroups;
    }

    public synchronized List<String> groups(String userId) {
        return new ArrayList<String>(groupMap(userId).keySet());
    }

    /**
     * The ids of the members of a user's group; null when he has no such group.
     */
    public synchronized List<String> groupMembers(String userId, String groupName) {
        Set<String> members = groupMap(userId).get(groupName);
        return members == null ? null : new ArrayList<String>(members);
    }

    /**
     * The names of the groups of a user that hold the member.
     */
    public synchronized List<String> groupsOf(String userId, String memberId) {
        List<String> names = new ArrayList<String>();
        for (Map.Entry<String, Set<String>> group : groupMap(userId).entrySet()) {
            if (group.getValue().contains(memberId)) {
                names.add(group.getKey());
            }
        }
        return names;
    }

    /**
     * Puts the member into a group of the user or takes him out; false when there is no such
     * group.
     */
    public synchronized boolean setGroupMember(String userId, String groupName, String memberId, boolean member) {
        Set<String> members = groupMap(userId).get(groupName);
        if (members == null) {
            return false;
        }
        if (member) {
            members.add(memberId);
        } else {
            members.remove(memberId);
        }
        return true;
    }

    /**
     * Tells a user what another one did, now, and counts it as unread: a follow among the follow
     * notifications, a join among the friend notifications, the rest among the notifications. A
     * user is not told what he did himself.
     */
    public synchronized Notification addNotification(String userId, MobileNotification.MobileNotificationType type,
            String eventUserId, String itemId, String commentId) {
        if (userId.equals(eventUserId)) {
            return null;
        }
        Notification notification = new Notification();
        notification.userId = userId;
        notification.type = type;
        notification.eventUserId = eventUserId;
        notification.itemId = itemId;
        notification.commentId = commentId;
        notifications.add(notification);
        if (notificationListener != null) {
            notificationListener.accept(notification);
        }
        UnreadCount count = unreadCount(userId);
        switch (type) {
        case FOLLOW:
            count.numFollowNotification++;
            break;
        case APP_FOLLOWING_JOIN:
        case EMAIL_CONTACT_JOIN:
        case INVITEE_JOIN:
        case MOBILE_CONTACT_JOIN:
            count.numFriendNotification++;
            break;
        default:
            count.numNotification++;
        }
        return notification;
    }

    /**
     * Tells of a new comment the author of the comment it replies to (COMMENT) and the users it
     * names with "@screenName" (AT).
     */
    private void notifyComment(Comment comment) {
        String repliedUserId = null;
        Comment replied = comment.repliedCommentId == null ? null : comment(comment.repliedCommentId);
        if (replied != null) {
            repliedUserId = replied.userId;
            addNotification(repliedUserId, MobileNotification.MobileNotificationType.COMMENT, comment.userId,
                    comment.itemId, comment.id);
        }
        Matcher mention = AT_SCREEN_NAME.matcher(comment.content);
        while (mention.find()) {
            User user = userByScreenName(mention.group(1));
            if (user != null && !user.user.getId().equals(repliedUserId)) {
                addNotification(user.user.getId(), MobileNotification.MobileNotificationType.AT, comment.userId,
                        comment.itemId, comment.id);
            }
        }
    }

    /**
     * What to do with each new notification besides keeping it (the social area pushes it).
     */
    public synchronized void setNotificationListener(Consumer<Notification> notificationListener) {
        this.notificationListener = notificationListener;
    }

    /**
     * A user's notifications, newest first.
     */
    public synchronized List<Notification> notifications(String userId) {
        List<Notification> result = new ArrayList<Notification>();
        for (Notification notification : notifications) {
            if (notification.userId.equals(userId)) {
                result.add(0, notification);
            }
        }
        return result;
    }

    /**
     * The user has seen his notifications and follows (the right menu listed them).
     */
    public synchronized void readNotifications(String userId) {
        UnreadCount count = unreadCount(userId);
        count.numNotification = 0;
        count.numFollowNotification = 0;
    }

    /**
     * The user has seen the friends who joined (the add-friends screen listed them).
     */
    public synchronized void readFriendNotifications(String userId) {
        unreadCount(userId).numFriendNotification = 0;
    }

    // ---- comments (site and Weibo), followings, comment sync settings --------------------------

    /**
     * A comment on an article, maybe a reply to another one, with its likes (oldest first) and the
     * apps it was also sent to. minutesAgo: how long before the seed is loaded it was written.
     */
    public static final class Comment {
        public String id;
        public String itemId;
        public String userId;
        public String content;
        public String repliedCommentId;
        public int minutesAgo;
        public Date time;
        public List<MobileSocialConnectApp> syncApps = new ArrayList<MobileSocialConnectApp>();
        public List<Like> likes = new ArrayList<Like>();

        Comment() {
        }
    }

    /**
     * A user's like of a comment, and when.
     */
    public static final class Like {
        public String userId;
        public int minutesAgo;
        public Date time;

        Like() {
        }
    }

    /**
     * A Weibo comment on an article: likes is the count from Weibo, likerIds the users here who
     * liked it.
     */
    public static final class WeiboComment {
        public String id;
        public String itemId;
        public String content;
        public String weiboName;
        public String weiboAvatar;
        public String qualetoScreenName;
        public boolean verified;
        public int likes;
        public int minutesAgo;
        public Date time;
        public List<String> likerIds = new ArrayList<String>();

        WeiboComment() {
        }
    }

    private final List<Comment> comments = new ArrayList<Comment>();
    private final List<WeiboComment> weiboComments = new ArrayList<WeiboComment>();
    private final Map<String, Boolean> commentSync = new HashMap<String, Boolean>();
    private long lastActionTime;

    private void resetComments(JsonNode seed) {
        comments.clear();
        weiboComments.clear();
        commentSync.clear();
        users.addAll(section(seed, "commentUsers", new TypeReference<List<User>>() {
        }));
        long now = System.currentTimeMillis();
        for (Comment comment : section(seed, "comments", new TypeReference<List<Comment>>() {
        })) {
            comment.time = new Date(now - TimeUnit.MINUTES.toMillis(comment.minutesAgo));
            for (Like like : comment.likes) {
                like.time = new Date(now - TimeUnit.MINUTES.toMillis(like.minutesAgo));
            }
            comments.add(comment);
        }
        for (WeiboComment comment : section(seed, "weiboComments", new TypeReference<List<WeiboComment>>() {
        })) {
            comment.time = new Date(now - TimeUnit.MINUTES.toMillis(comment.minutesAgo));
            weiboComments.add(comment);
        }
        Map<String, List<String>> seedFollowings = section(seed, "commentFollowings",
                new TypeReference<Map<String, List<String>>>() {
                });
        for (Map.Entry<String, List<String>> following : seedFollowings.entrySet()) {
            for (String followedUserId : following.getValue()) {
                setFollowing(following.getKey(), followedUserId, true);
            }
        }
    }

    /**
     * Now, later than the time of the comment or like before: the pages of a user's updates end at
     * an action's time, so no two actions share one.
     */
    private Date actionTime() {
        lastActionTime = Math.max(System.currentTimeMillis(), lastActionTime + 1);
        return new Date(lastActionTime);
    }

    /**
     * An article's comments, newest first.
     */
    public synchronized List<Comment> comments(String itemId) {
        List<Comment> result = new ArrayList<Comment>();
        for (Comment comment : comments) {
            if (comment.itemId.equals(itemId)) {
                result.add(comment);
            }
        }
        Collections.sort(result, new Comparator<Comment>() {
            @Override
            public int compare(Comment a, Comment b) {
                return b.time.compareTo(a.time);
            }
        });
        return result;
    }

    /**
     * Every comment, on every article.
     */
    public synchronized List<Comment> allComments() {
        return new ArrayList<Comment>(comments);
    }

    public synchronized Comment comment(String id) {
        for (Comment comment : comments) {
            if (comment.id.equals(id)) {
                return comment;
            }
        }
        return null;
    }

    /**
     * Stores a new comment of a user on an article, now.
     */
    public synchronized Comment addComment(String itemId, String userId, String content, String repliedCommentId,
            List<MobileSocialConnectApp> syncApps) {
        Comment comment = new Comment();
        comment.id = "c" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        comment.itemId = itemId;
        comment.userId = userId;
        comment.content = content;
        comment.repliedCommentId = repliedCommentId;
        comment.time = actionTime();
        comment.syncApps.addAll(syncApps);
        comments.add(comment);
        notifyComment(comment);
        return comment;
    }

    public synchronized void deleteComment(Comment comment) {
        comments.remove(comment);
    }

    /**
     * Likes a comment for a user, now, once.
     */
    public synchronized void likeComment(Comment comment, String userId) {
        if (!likes(comment, userId)) {
            Like like = new Like();
            like.userId = userId;
            like.time = actionTime();
            comment.likes.add(like);
            addNotification(comment.userId, MobileNotification.MobileNotificationType.COMMENT_LIKE, userId,
                    comment.itemId, comment.id);
        }
    }

    public synchronized void cancelLikeComment(Comment comment, String userId) {
        for (Like like : new ArrayList<Like>(comment.likes)) {
            if (like.userId.equals(userId)) {
                comment.likes.remove(like);
            }
        }
    }

    public synchronized boolean likes(Comment comment, String userId) {
        for (Like like : comment.likes) {
            if (like.userId.equals(userId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An article's Weibo comments, newest first.
     */
    public synchronized List<WeiboComment> weiboComments(String itemId) {
        List<WeiboComment> result = new ArrayList<WeiboComment>();
        for (WeiboComment comment : weiboComments) {
            if (comment.itemId.equals(itemId)) {
                result.add(comment);
            }
        }
        Collections.sort(result, new Comparator<WeiboComment>() {
            @Override
            public int compare(WeiboComment a, WeiboComment b) {
                return b.time.compareTo(a.time);
            }
        });
        return result;
    }

    public synchronized WeiboComment weiboComment(String id) {
        for (WeiboComment comment : weiboComments) {
            if (comment.id.equals(id)) {
                return comment;
            }
        }
        return null;
    }

    public synchronized void likeWeiboComment(WeiboComment comment, String userId) {
        if (!comment.likerIds.contains(userId)) {
            comment.likerIds.add(userId);
        }
    }

    /**
     * Whether a user's comments go to his bound apps too (off until he sets it).
     */
    public synchronized boolean commentSync(String userId) {
        return Boolean.TRUE.equals(commentSync.get(userId));
    }

    public synchronized void setCommentSync(String userId, boolean sync) {
        commentSync.put(userId, sync);
    }

    // ---- subscription center and an owner's subscriptions and folders ---------------------------

    /**
     * The catalog's categories that list channels of this type, in the catalog's order.
     */
    public synchronized List<String> catalogCategories(String type) {
        List<String> names = new ArrayList<String>();
        for (CatalogEntry entry : catalog) {
            for (String category : entry.categories) {
                if (entry.type.equals(type) && !names.contains(category)) {
                    names.add(category);
                }
            }
        }
        return names;
    }

    /**
     * The channels of this type listed under a category, in the catalog's order; with no
     * category, all channels of the type, the most subscribed first.
     */
    public synchronized List<MobileSubscription> catalogChannels(String category, String type) {
        List<CatalogEntry> entries = new ArrayList<CatalogEntry>();
        for (CatalogEntry entry : catalog) {
            if (entry.type.equals(type) && (category == null || entry.categories.contains(category))) {
                entries.add(entry);
            }
        }
        if (category == null) {
            Collections.sort(entries, new Comparator<CatalogEntry>() {
                @Override
                public int compare(CatalogEntry a, CatalogEntry b) {
                    return Integer.compare(subscribers(b), subscribers(a));
                }
            });
        }
        List<MobileSubscription> result = new ArrayList<MobileSubscription>();
        for (CatalogEntry entry : entries) {
            result.add(channel(entry.channelId));
        }
        return result;
    }

    private int subscribers(CatalogEntry entry) {
        int count = entry.subscribers;
        for (List<String> ids : subscriptions.values()) {
            count += ids.contains(entry.channelId) ? 1 : 0;
        }
        return count;
    }

    public synchronized boolean isSubscribed(String owner, String channelId) {
        return subscriptionIds(owner).contains(channelId);
    }

    /**
     * Subscribes an owner to a channel (at the end of the owner's list) or unsubscribes.
     */
    public synchronized void subscribe(String owner, String channelId, boolean subscribe) {
        List<String> ids = new ArrayList<String>(subscriptionIds(owner));
        ids.remove(channelId);
        if (subscribe) {
            ids.add(channelId);
        }
        setSubscriptions(owner, ids);
    }

    /**
     * Puts an owner's subscriptions in the order of these ids; ids the owner does not subscribe
     * to are left out, and subscriptions the ids leave out keep their order after them.
     */
    public synchronized void reorderSubscriptions(String owner, List<String> channelIds) {
        List<String> subscribed = subscriptionIds(owner);
        List<String> ids = new ArrayList<String>();
        for (String id : channelIds) {
            if (subscribed.contains(id) && !ids.contains(id)) {
                ids.add(id);
            }
        }
        for (String id : subscribed) {
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        setSubscriptions(owner, ids);
    }

    /**
     * The folders of an owner that a viewer sees: all of them for the owner, the public ones for
     * anyone else.
     */
    public synchronized List<Folder> folders(String owner, String viewer) {
        List<Folder> result = new ArrayList<Folder>();
        for (Folder folder : folders(owner)) {
            if (owner.equals(viewer) || folder.privacy != MobilePrivacy.PRIVATE) {
                result.add(folder);
            }
        }
        return result;
    }

    /**
     * The articles of these folders, each once, folder by folder.
     */
    public synchronized List<Article> folderArticles(List<Folder> folders) {
        List<Article> result = new ArrayList<Article>();
        for (Folder folder : folders) {
            for (Article article : folderArticles(folder)) {
                if (!result.contains(article)) {
                    result.add(article);
                }
            }
        }
        return result;
    }

    /**
     * Renames a folder and sets its privacy.
     */
    public synchronized void updateFolder(Folder folder, String name, MobilePrivacy privacy) {
        folder.name = name;
        folder.privacy = privacy;
        folder.lastUpdateTime = new Date();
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

    // ---- settings: notification preferences, push options, recommended apps, app update ------

    /**
     * The seed's settings: the preferences and push options everyone starts with, and the
     * recommended apps (logo: the id of a server image).
     */
    public static final class Settings {
        public Map<String, Object> notifyPref;
        public Map<String, Object> pushOptions;
        public List<RecommendedApp> recommendedApps;
    }

    public static final class RecommendedApp {
        public String name;
        public String description;
        public String logo;
        public String downloadUrl;
    }

    private Settings settings;
    private final Map<String, Map<String, Object>> notifyPrefs = new HashMap<String, Map<String, Object>>();
    private final Map<String, Map<String, Object>> pushOptions = new HashMap<String, Map<String, Object>>();

    private void resetSettings(JsonNode seed) {
        notifyPrefs.clear();
        pushOptions.clear();
        settings = section(seed, "settings", new TypeReference<Settings>() {
        });
    }

    public synchronized Map<String, Object> notifyPref(String userId) {
        Map<String, Object> pref = notifyPrefs.get(userId);
        return new LinkedHashMap<String, Object>(pref == null ? settings.notifyPref : pref);
    }

    public synchronized void setNotifyPref(String userId, Map<String, Object> pref) {
        notifyPrefs.put(userId, new LinkedHashMap<String, Object>(pref));
    }

    /**
     * The push options of a user, or of a device (a visitor's session).
     */
    public synchronized Map<String, Object> pushOptions(String owner) {
        Map<String, Object> options = pushOptions.get(owner);
        return new LinkedHashMap<String, Object>(options == null ? settings.pushOptions : options);
    }

    public synchronized void setPushOptions(String owner, Map<String, Object> options) {
        pushOptions.put(owner, new LinkedHashMap<String, Object>(options));
    }

    public synchronized List<RecommendedApp> recommendedApps() {
        return new ArrayList<RecommendedApp>(settings.recommendedApps);
    }

    /**
     * Makes the server offer a newer version of the app: android/update answers it, and its
     * package is downloaded from the same downloadUrl.
     */
    public synchronized void publishVersion(String newestVersion, String releaseNote) {
        appUpdate.newestVersion = newestVersion;
        appUpdate.releaseNote = releaseNote;
    }

    private <T> T section(JsonNode seed, String name, TypeReference<T> typeRef) {
        try {
            return jacksonMapper.fromJson(seed, typeRef, name);
        } catch (JacksonMapper.JacksonException e) {
            throw new IllegalStateException("Bad seed section " + name, e);
        }
    }
}
