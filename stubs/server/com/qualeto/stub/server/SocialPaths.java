/*
 * Part of the stand-in for the app's backend (see StubServer): the social side. A user's details
 * and counters, his followings and fans, the login user's groups, the friends' feed (made of the
 * followings' updates as CommentPaths.updatesOf writes them), finding people (Weibo friends who joined, suggested users, user search), the
 * login user's notifications and the community's hot lists. All of it is made from what the
 * users did on the server: their follows, likes (LIKED records) and comments, and the
 * notifications those left (Store.addNotification).
 */
package com.qualeto.stub.server;

import static com.qualeto.stub.server.StubServer.json;

import com.qualeto.model.domain.mobile.MobileNotification.MobileNotificationType;
import com.qualeto.model.domain.mobile.MobilePrivacy;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;
import com.qualeto.model.domain.mobile.MobileSubscription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class SocialPaths implements Paths {
    /**
     * The users of one page of a followings or fans list.
     */
    static final int RELATION_PAGE_SIZE = 20;
    /**
     * The updates of a page of the friends' feed.
     */
    static final int UPDATES_PAGE_SIZE = 20;
    /**
     * The length of a hot list.
     */
    static final int HOT_SIZE = 20;
    /**
     * The friends' feed type of the followings who follow back, and of those in no group.
     */
    static final String MUTUAL_FOLLOW = "相互关注";
    static final String NO_GROUP = "未分组";

    private static final Set<MobileNotificationType> ARTICLE_TYPES = EnumSet.of(MobileNotificationType.AT,
            MobileNotificationType.COMMENT, MobileNotificationType.ITEM_LIKE, MobileNotificationType.COMMENT_LIKE);

    private static final Comparator<Map<String, Object>> NEWEST_FIRST = new Comparator<Map<String, Object>>() {
        @Override
        public int compare(Map<String, Object> a, Map<String, Object> b) {
            return ((Date) b.get("actionTime")).compareTo((Date) a.get("actionTime"));
        }
    };

    @Override
    public void register(StubServer server) {
        final Store store = server.store();

        // Each new notification goes to the user's device too.
        store.setNotificationListener(notification -> server.pushNotification(notification.userId,
                notification.type.name(), pushMessage(store, notification)));

        // LoadUserDetailInfoTask: the details of the user with this screen name, as the login
        // user sees them; without one, the login user's own.
        server.get("user/info", request -> {
            Store.User login = request.user();
            String screenName = request.param("screenName");
            Store.User user = screenName == null ? login : store.userByScreenName(screenName);
            if (user == null) {
                return new StubServer.Answer(404, "No user " + screenName);
            }
            return json("userDetailInfo", userDetailInfo(store, login, user));
        });

        // The profile's group menu: the user u (his name) into the login user's groups gn[], or
        // out of group gn.
        server.post("user/group/member/add", request -> changeGroups(store, request, request.params("gn[]"), true));
        server.post("user/group/member/remove", request -> changeGroups(store, request, request.params("gn"), false));

        // BaseUserRelationActicity: the followings or fans of user u (his name), page p.
        server.get("user/list/followings", request -> relations(store, request, true));
        server.get("user/list/fans/v2", request -> relations(store, request, false));

        // The search on one's own profile: the articles one liked or collected whose title holds
        // the query.
        server.get("user/search", request -> {
            Store.User login = request.user();
            String query = request.param("query");
            int num = request.intParam("num", HOT_SIZE);
            List<Store.Article> found = new ArrayList<Store.Article>();
            for (Store.Article article : likedAndCollected(store, login.user.getId())) {
                if (found.size() < num && article.title.contains(query)) {
                    found.add(article);
                }
            }
            return json("itemEntries", entries(store, found, login.user.getId()));
        });

        // LoadUpdatesTask: the friends' feed of the login user for a type gn (none: all his
        // followings; a group; MUTUAL_FOLLOW; NO_GROUP); minActionTime asks for the updates after
        // it, maxActionTime for those before it.
        server.get("friends/updates", request -> {
            Store.User login = request.user();
            List<String> actors = feedUsers(store, login.user.getId(), request.param("gn"));
            if (actors == null) {
                return new StubServer.Answer(404, "No group " + request.param("gn"));
            }
            List<Map<String, Object>> updates = new ArrayList<Map<String, Object>>();
            for (String actor : actors) {
                updates.addAll(CommentPaths.updatesOf(store, store.userById(actor), login.user.getId(), true, true,
                        true, false));
            }
            return updatesPage(updates, request.longParam("minActionTime"), request.longParam("maxActionTime"),
                    UPDATES_PAGE_SIZE);
        });

        // AddFriendsActivity: the login user's friends on Sina and QQ who have joined, and whom he
        // does not follow yet; he has seen the friends' joins then.
        server.get("friends/registered", request -> {
            String loginId = request.user().user.getId();
            store.readFriendNotifications(loginId);
            List<Map<String, Object>> friends = new ArrayList<Map<String, Object>>();
            for (Store.WeiboAccount friend : registeredFriends(store, loginId)) {
                friends.add(json("user", store.userById(friend.userId).user, "displayName", friend.screenName,
                        "type", friend.app.getDisplayName()));
            }
            return json("registeredFriends", friends);
        });

        // AddFriendsActivity: other users to follow, those with most fans first, with a line about
        // each; not whom the login user follows, nor his friends above.
        server.get("follow/suggestion/elite", request -> {
            String loginId = request.user().user.getId();
            List<String> known = store.followings(loginId);
            known.add(loginId);
            for (Store.WeiboAccount friend : registeredFriends(store, loginId)) {
                known.add(friend.userId);
            }
            List<Store.User> users = new ArrayList<Store.User>();
            for (Store.User user : store.users()) {
                if (!known.contains(user.user.getId())) {
                    users.add(user);
                }
            }
            Collections.sort(users, (a, b) -> fans(store, b.user.getId()).size() - fans(store, a.user.getId()).size());
            List<Map<String, Object>> elites = new ArrayList<Map<String, Object>>();
            for (Store.User user : users) {
                elites.add(json("user", user.user, "introduction", user.user.getDescription()));
            }
            return json("elites", elites);
        });

        // AddFriendsActivity's search: the users whose screen name or name holds q.
        server.get("search/user", request -> {
            request.user();
            String query = request.param("q").toLowerCase();
            List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
            for (Store.User user : store.users()) {
                if (user.user.getScreenName().toLowerCase().contains(query)
                        || user.user.getName().toLowerCase().contains(query)) {
                    found.add(json("user", user.user));
                }
            }
            return json("users", found);
        });

        // CommunityCenterFragment: the login user's notifications gathered, the latest first: an
        // article's likes and comments together, the follows together, each kind of join together.
        // He has now seen them.
        server.get("notification/aggregated/v2", request -> {
            String loginId = request.user().user.getId();
            store.readNotifications(loginId);
            return json("notificationAggregates", aggregates(store, loginId));
        });

        // NotificationMoreActivity: all the login user's notifications, newest first.
        server.get("notification/all", request -> {
            List<Map<String, Object>> notifications = new ArrayList<Map<String, Object>>();
            for (Store.Notification notification : store.notifications(request.user().user.getId())) {
                notifications.add(notification(store, notification));
            }
            return json("notifications", notifications);
        });

        // The community's hot articles of the day, week or month (t): those published then, the
        // most liked first.
        server.get("item/hot", request -> {
            String owner = request.owner();
            Date since = since(request.param("t"));
            List<Store.Article> articles = new ArrayList<Store.Article>();
            for (MobileSubscription channel : store.channels()) {
                for (Store.Article article : store.articles(channel.getId())) {
                    if (!article.displayTime.before(since)) {
                        articles.add(article);
                    }
                }
            }
            Collections.sort(articles, (a, b) -> likes(store, b) - likes(store, a));
            return json("itemInfos", entries(store, articles.subList(0, Math.min(HOT_SIZE, articles.size())), owner));
        });

        // The community's hot comments: the liked ones, the most liked first.
        server.get("comment/hot", request -> {
            String viewer = request.user().user.getId();
            List<Store.Comment> comments = new ArrayList<Store.Comment>();
            for (Store.Comment comment : store.allComments()) {
                if (!comment.likes.isEmpty()) {
                    comments.add(comment);
                }
            }
            Collections.sort(comments, (a, b) -> b.likes.size() - a.likes.size());
            List<Map<String, Object>> details = new ArrayList<Map<String, Object>>();
            for (Store.Comment comment : comments.subList(0, Math.min(HOT_SIZE, comments.size()))) {
                details.add(CommentPaths.detail(store, comment, viewer));
            }
            return json("commentDetails", details);
        });

        // The user ranking of the day, week or month (type): the users whose comments were liked
        // most then.
        server.get("user/list/hot", request -> {
            Date since = since(request.param("type"));
            Map<String, Integer> likedCounts = new LinkedHashMap<String, Integer>();
            for (Store.Comment comment : store.allComments()) {
                for (Store.Like like : comment.likes) {
                    if (!like.time.before(since)) {
                        likedCounts.merge(comment.userId, 1, Integer::sum);
                    }
                }
            }
            List<Map.Entry<String, Integer>> ranking = new ArrayList<Map.Entry<String, Integer>>(likedCounts.entrySet());
            Collections.sort(ranking, (a, b) -> b.getValue() - a.getValue());
            List<Map<String, Object>> topUsers = new ArrayList<Map<String, Object>>();
            for (Map.Entry<String, Integer> user : ranking.subList(0, Math.min(HOT_SIZE, ranking.size()))) {
                topUsers.add(json("user", store.userById(user.getKey()).user, "likedCount", user.getValue()));
            }
            return json("topUserDetails", topUsers);
        });
    }

    // ---- users ---------------------------------------------------------------------------------

    /**
     * A UserDetailInfo of the user as the login user sees him: for himself his groups, for
     * another user the login user's groups that hold him and whether the login user follows him.
     */
    private static Map<String, Object> userDetailInfo(Store store, Store.User login, Store.User user) {
        String loginId = login.user.getId();
        String userId = user.user.getId();
        boolean self = loginId.equals(userId);
        List<Map<String, Object>> groups = new ArrayList<Map<String, Object>>();
        for (String name : self ? store.groups(loginId) : store.groupsOf(loginId, userId)) {
            groups.add(json("name", name));
        }
        return json("user", user.user, "userDetail", userDetail(store, user), "groups", groups,
                "prompts", self ? store.prompts(userId) : Collections.emptySet(),
                "following", store.followings(loginId).contains(userId));
    }

    /**
     * A MobileUserInfo: the user with his details.
     */
    static Map<String, Object> userInfo(Store store, Store.User user) {
        return json("user", user.user, "detail", userDetail(store, user));
    }

    /**
     * A MobileUserDetail: the user's counters and the names of his bound Weibo accounts.
     */
    private static Map<String, Object> userDetail(Store store, Store.User user) {
        String userId = user.user.getId();
        int collectionItems = 0;
        int publicCollectionItems = 0;
        for (Store.Folder folder : store.folders(userId)) {
            collectionItems += folder.itemIds.size();
            if (folder.privacy == MobilePrivacy.PUBLIC) {
                publicCollectionItems += folder.itemIds.size();
            }
        }
        Map<String, String> appUserNames = new LinkedHashMap<String, String>();
        for (MobileSocialConnectApp app : MobileSocialConnectApp.values()) {
            Store.WeiboAccount account = store.boundWeiboAccount(userId, app);
            if (account != null) {
                appUserNames.put(app.name(), account.screenName);
            }
        }
        return json("numLikeActivities", likedArticleIds(store, userId).size(),
                "numFollowings", store.followings(userId).size(),
                "numFans", fans(store, userId).size(),
                "numCommentLikesByOthers", commentLikesByOthers(store, userId),
                "numCollectionItems", collectionItems,
                "numPublicCollectionItems", publicCollectionItems,
                "appUserNames", appUserNames);
    }

    /**
     * How often others liked the user's comments.
     */
    private static int commentLikesByOthers(Store store, String userId) {
        int likes = 0;
        for (Store.Comment comment : store.allComments()) {
            if (comment.userId.equals(userId)) {
                likes += comment.likes.size();
            }
        }
        return likes;
    }

    /**
     * The ids of the users who follow this one, in the users' order.
     */
    private static List<String> fans(Store store, String userId) {
        List<String> fans = new ArrayList<String>();
        for (Store.User user : store.users()) {
            if (store.followings(user.user.getId()).contains(userId)) {
                fans.add(user.user.getId());
            }
        }
        return fans;
    }

    /**
     * The Weibo accounts, bound to users of the app, of the login user's friends on Sina and QQ
     * whom he does not follow.
     */
    private static List<Store.WeiboAccount> registeredFriends(Store store, String loginId) {
        List<String> followings = store.followings(loginId);
        List<Store.WeiboAccount> friends = new ArrayList<Store.WeiboAccount>();
        for (MobileSocialConnectApp app : MobileSocialConnectApp.values()) {
            Store.WeiboAccount account = store.boundWeiboAccount(loginId, app);
            if (account == null) {
                continue;
            }
            for (String friendId : account.friends) {
                Store.WeiboAccount friend = store.weiboAccount(friendId);
                if (friend != null && friend.userId != null && !friend.userId.equals(loginId)
                        && !followings.contains(friend.userId)) {
                    friends.add(friend);
                }
            }
        }
        return friends;
    }

    /**
     * The user the app names by his name (follows, groups, relations) or his screen name
     * (updates).
     */
    private static Store.User user(Store store, String nameOrScreenName) {
        Store.User user = store.userByName(nameOrScreenName);
        return user != null ? user : store.userByScreenName(nameOrScreenName);
    }

    private static Object changeGroups(Store store, Request request, List<String> groupNames, boolean member) {
        String loginId = request.user().user.getId();
        Store.User user = user(store, request.param("u"));
        if (user == null) {
            return new StubServer.Answer(404, "No user " + request.param("u"));
        }
        for (String name : groupNames) {
            if (!store.setGroupMember(loginId, name, user.user.getId(), member)) {
                return new StubServer.Answer(404, "No group " + name);
            }
        }
        return json("success", true);
    }

    /**
     * A page of followings (newest first) or fans as MobileUserInfos, and how many pages there
     * are.
     */
    private static Object relations(Store store, Request request, boolean followings) {
        request.user();
        Store.User user = user(store, request.param("u"));
        if (user == null) {
            return new StubServer.Answer(404, "No user " + request.param("u"));
        }
        List<String> ids;
        if (followings) {
            ids = store.followings(user.user.getId());
            Collections.reverse(ids);
        } else {
            ids = fans(store, user.user.getId());
        }
        int page = request.intParam("p", 0);
        List<Map<String, Object>> userInfos = new ArrayList<Map<String, Object>>();
        for (int i = page * RELATION_PAGE_SIZE; i < Math.min(ids.size(), (page + 1) * RELATION_PAGE_SIZE); i++) {
            userInfos.add(userInfo(store, store.userById(ids.get(i))));
        }
        return json("pageCount", (ids.size() + RELATION_PAGE_SIZE - 1) / RELATION_PAGE_SIZE, "userRelations",
                userInfos);
    }

    // ---- articles ------------------------------------------------------------------------------

    private static List<String> likedArticleIds(Store store, String userId) {
        List<String> ids = new ArrayList<String>();
        for (Store.Record record : store.records()) {
            if (record.owner.equals(userId) && "LIKED".equals(record.action) && store.article(record.itemId) != null) {
                ids.add(record.itemId);
            }
        }
        return ids;
    }

    private static List<Store.Article> likedAndCollected(Store store, String userId) {
        List<Store.Article> articles = new ArrayList<Store.Article>();
        List<String> ids = likedArticleIds(store, userId);
        for (Store.Folder folder : store.folders(userId)) {
            ids.addAll(folder.itemIds);
        }
        for (String id : ids) {
            Store.Article article = store.article(id);
            if (article != null && !articles.contains(article)) {
                articles.add(article);
            }
        }
        return articles;
    }

    /**
     * All the likes of an article: the seed's and the users'.
     */
    private static int likes(Store store, Store.Article article) {
        return article.likes + store.owners(article.id, "LIKED").size();
    }

    private static List<Map<String, Object>> entries(Store store, List<Store.Article> articles, String owner) {
        List<Map<String, Object>> entries = new ArrayList<Map<String, Object>>();
        for (Store.Article article : articles) {
            entries.add(ReaderPaths.entry(store, article, owner, false));
        }
        return entries;
    }

    private static Date since(String timeType) {
        long days = "DAY".equals(timeType) ? 1 : "WEEK".equals(timeType) ? 7 : 30;
        return new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days));
    }

    // ---- updates -------------------------------------------------------------------------------

    /**
     * The users whose updates a feed type shows: the login user's followings, all of them, those
     * of a group, those who follow him back, or those in none of his groups; null for a group he
     * does not have.
     */
    private static List<String> feedUsers(Store store, String loginId, String type) {
        List<String> followings = store.followings(loginId);
        if (type == null) {
            return followings;
        }
        List<String> users = new ArrayList<String>();
        if (MUTUAL_FOLLOW.equals(type)) {
            for (String id : followings) {
                if (store.followings(id).contains(loginId)) {
                    users.add(id);
                }
            }
        } else if (NO_GROUP.equals(type)) {
            for (String id : followings) {
                if (store.groupsOf(loginId, id).isEmpty()) {
                    users.add(id);
                }
            }
        } else {
            List<String> members = store.groupMembers(loginId, type);
            if (members == null) {
                return null;
            }
            for (String id : followings) {
                if (members.contains(id)) {
                    users.add(id);
                }
            }
        }
        return users;
    }

    /**
     * The newest size updates after minActionTime and before maxActionTime (either may be null),
     * and the action time of the last of them when more updates follow it there, else null.
     */
    static Map<String, Object> updatesPage(List<Map<String, Object>> updates, Long minActionTime, Long maxActionTime,
            int size) {
        Collections.sort(updates, NEWEST_FIRST);
        List<Map<String, Object>> page = new ArrayList<Map<String, Object>>();
        boolean more = false;
        for (Map<String, Object> update : updates) {
            long time = ((Date) update.get("actionTime")).getTime();
            if ((minActionTime == null || time > minActionTime) && (maxActionTime == null || time < maxActionTime)) {
                if (page.size() == size) {
                    more = true;
                    break;
                }
                page.add(update);
            }
        }
        Object last = more ? ((Date) page.get(page.size() - 1).get("actionTime")).getTime() : null;
        return json("updateEntries", page, "maxActionTimeInMs", last);
    }

    // ---- notifications -------------------------------------------------------------------------

    /**
     * A MobileNotification, or a MobileArticleNotification with its article.
     */
    private static Map<String, Object> notification(Store store, Store.Notification notification) {
        Map<String, Object> json = json("@type", "MobileNotification", "type", notification.type, "eventUser",
                store.userById(notification.eventUserId).user, "time", notification.time);
        if (ARTICLE_TYPES.contains(notification.type)) {
            json.put("@type", "MobileArticleNotification");
            json.put("item", CommentPaths.item(store.article(notification.itemId)));
        }
        return json;
    }

    /**
     * The text of a notification as the device shows it: "周一白关注了你".
     */
    private static String pushMessage(Store store, Store.Notification notification) {
        String eventUser = store.userById(notification.eventUserId).user.getScreenName();
        String title = notification.itemId == null ? "" : store.article(notification.itemId).title;
        switch (notification.type) {
        case FOLLOW:
            return eventUser + "关注了你";
        case COMMENT:
            return eventUser + "评论了《" + title + "》";
        case AT:
            return eventUser + "在《" + title + "》的评论中提到了你";
        case ITEM_LIKE:
            return eventUser + "喜欢了《" + title + "》";
        case COMMENT_LIKE:
            return eventUser + "赞了你在《" + title + "》的评论";
        default:
            return eventUser + "加入了";
        }
    }

    /**
     * The notification aggregates of a user, the latest first: a MobileUpdateNotificationAggregate
     * for each article (who liked it; each comment told of, with who of those told liked it), one
     * aggregate of his follows, one for each kind of join.
     */
    private static List<Map<String, Object>> aggregates(Store store, String userId) {
        Map<Object, List<Store.Notification>> gathered = new LinkedHashMap<Object, List<Store.Notification>>();
        for (Store.Notification notification : store.notifications(userId)) {
            Object key = ARTICLE_TYPES.contains(notification.type) ? notification.itemId : notification.type;
            gathered.computeIfAbsent(key, k -> new ArrayList<Store.Notification>()).add(0, notification);
        }
        List<Map<String, Object>> aggregates = new ArrayList<Map<String, Object>>();
        for (Map.Entry<Object, List<Store.Notification>> entry : gathered.entrySet()) {
            List<Map<String, Object>> notifications = new ArrayList<Map<String, Object>>();
            for (Store.Notification notification : entry.getValue()) {
                notifications.add(notification(store, notification));
            }
            if (!(entry.getKey() instanceof String)) {
                aggregates.add(json("@type", "MobileNotificationAggregate", "notifications", notifications));
                continue;
            }
            List<Map<String, Object>> itemLikes = new ArrayList<Map<String, Object>>();
            Map<String, List<Object>> commentLikers = new LinkedHashMap<String, List<Object>>();
            for (int i = 0; i < notifications.size(); i++) {
                Store.Notification notification = entry.getValue().get(i);
                if (notification.type == MobileNotificationType.ITEM_LIKE) {
                    itemLikes.add(notifications.get(i));
                } else if (store.comment(notification.commentId) != null) {
                    List<Object> likers = commentLikers.computeIfAbsent(notification.commentId,
                            id -> new ArrayList<Object>());
                    if (notification.type == MobileNotificationType.COMMENT_LIKE) {
                        likers.add(store.userById(notification.eventUserId).user);
                    }
                }
            }
            List<Map<String, Object>> commentGroups = new ArrayList<Map<String, Object>>();
            for (Map.Entry<String, List<Object>> comment : commentLikers.entrySet()) {
                commentGroups.add(json("detail", CommentPaths.detail(store, store.comment(comment.getKey()), userId),
                        "likedUsers", comment.getValue()));
            }
            aggregates.add(json("@type", "MobileUpdateNotificationAggregate", "notifications", notifications,
                    "item", CommentPaths.item(store.article((String) entry.getKey())), "itemLikeNotifications", itemLikes,
                    "commentNotificationGroups", commentGroups));
        }
        return aggregates;
    }
}
