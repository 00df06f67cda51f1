/*
 * Part of the stand-in for the app's backend (see StubServer): the reader's core. A device
 * authenticates anonymously; the cover checks for an update; the main screen lists the channels
 * the device (or the logged-in user) subscribes to, reads a channel's articles, a guess list or a
 * collection folder page by page, puts articles into a folder (read later) and takes them out,
 * records actions on articles (disliked...), tracks the articles shown in the guess list, and
 * polls the unread counters. The state is the Store's; entry(...) and module(...) write articles
 * as reader lists read them, for the other areas too.
 */
package com.qualeto.stub.server;

import static com.qualeto.stub.server.StubServer.json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class ReaderPaths implements Paths {
    /**
     * The articles of one page of a reader list.
     */
    public static final int PAGE_SIZE = 5;
    /**
     * A guess list is two pages long.
     */
    static final int GUESS_SIZE = 2 * PAGE_SIZE;
    /**
     * The seed's likes from which an article in a guess list counts as hot.
     */
    static final int HOT_LIKES = 20;
    /**
     * The page mark of the last page.
     */
    static final int NO_NEXT_PAGE = -1;

    @Override
    public void register(StubServer server) {
        final Store store = server.store();

        // AuthenticateTask: the device's visitor session (the same one again for the same device).
        server.post("authenticate", request -> {
            String deviceId = request.param("deviceId");
            if (deviceId == null) {
                return new StubServer.Answer(400, "No deviceId");
            }
            request.setSessionCookie(store.deviceSession(deviceId));
            return json("success", true);
        });

        // CoverActivity: whether version v is the newest, still supported, or must update.
        server.get("android/update", request -> {
            Store.AppUpdate update = store.appUpdate();
            String version = request.param("v");
            String state = compareVersions(version, update.newestVersion) >= 0 ? "NEWEST"
                    : compareVersions(version, update.oldestSupportedVersion) >= 0 ? "SUPPORT" : "MUST_UPDATE";
            return json("mobileAppUpdateInfo", json("versionState", state, "newestVersion", update.newestVersion,
                    "releaseNote", update.releaseNote, "downloadUrl", update.downloadUrl));
        });

        // ChannelListFragment: the subscribed channels.
        server.get("subscription", request -> json("subscriptions", store.subscriptions(request.owner())));

        // LoadReaderItemsTask: a channel's articles (sid), or the guess list (no sid; refresh=true
        // makes a new one), a page at a time (pageMark: the nextPageMark of the page before).
        server.get("reader/get", request -> {
            String owner = request.owner();
            String sid = request.param("sid");
            List<Store.Article> articles;
            if (sid == null) {
                articles = store.guess(owner, "true".equals(request.param("refresh")), GUESS_SIZE);
            } else if (store.channel(sid) == null) {
                return new StubServer.Answer(404, "No channel " + sid);
            } else {
                articles = store.articles(sid);
            }
            return json("readerModule", module(store, articles, pageMark(request), owner, sid == null));
        });

        // The read-later channel (fn=待读) and the other folders of the owner, a page at a time;
        // CollectionActivity names the folders' owner (sn), who may be another user, and asks
        // for all the articles of the folders it sees with no fn.
        server.get("collection/items", request -> {
            String owner = request.owner();
            Store.User user = request.param("sn") == null ? null : store.userByScreenName(request.param("sn"));
            if (request.param("sn") != null && user == null) {
                return new StubServer.Answer(404, "No user " + request.param("sn"));
            }
            List<Store.Folder> folders = store.folders(user == null ? owner : user.user.getId(), owner);
            if (request.param("fn") != null) {
                Store.Folder folder = store.folder(user == null ? owner : user.user.getId(), request.param("fn"));
                if (folder == null || !folders.contains(folder)) {
                    return new StubServer.Answer(404, "No folder " + request.param("fn"));
                }
                folders = Collections.singletonList(folder);
            }
            return json("readerModule", module(store, store.folderArticles(folders), pageMark(request), owner, false));
        });

        // AddCollectionTask: articles into a folder of the owner (read later: toFolder=待读).
        server.post("collection/item/add", request -> {
            Store.Folder folder = store.folder(request.owner(), request.param("toFolder"));
            if (folder == null) {
                return new StubServer.Answer(404, "No folder " + request.param("toFolder"));
            }
            store.addToFolder(folder, knownArticles(store, request.params("obItemIds[]")));
            return json("success", true);
        });

        // RemoveCollectionsTask: articles out of a folder (with no fn, out of all of them).
        server.post("collection/item/remove", request -> {
            List<Store.Folder> folders = store.folders(request.owner());
            if (request.param("fn") != null) {
                Store.Folder folder = store.folder(request.owner(), request.param("fn"));
                if (folder == null) {
                    return new StubServer.Answer(404, "No folder " + request.param("fn"));
                }
                folders = Collections.singletonList(folder);
            }
            for (Store.Folder folder : folders) {
                store.removeFromFolder(folder, request.params("obItemIds[]"));
            }
            return json("success", true);
        });

        // DislikeTask (action=DISLIKED) and the other actions on an article.
        server.post("record", request -> {
            String itemId = request.param("id");
            if (store.article(itemId) == null) {
                return new StubServer.Answer(404, "No article " + itemId);
            }
            store.record(request.owner(), itemId, request.param("action"));
            return json("success", true);
        });

        // ReaderListFragment: the articles shown in the guess list.
        server.post("tracker", request -> {
            store.track(request.owner(), request.params("ids[]"));
            return null;
        });

        // MainActivity's poll while a user is logged in.
        server.get("message/notification/unread/count", request -> {
            Store.UnreadCount count = store.unreadCount(request.user().user.getId());
            return json("numNotification", count.numNotification, "numMsg", count.numMsg,
                    "numFollowNotification", count.numFollowNotification,
                    "numFriendNotification", count.numFriendNotification);
        });
    }

    /**
     * One page of a reader list (a MobileReaderModule): the page-th PAGE_SIZE articles, and the
     * mark of the next page, or -1 after the last one.
     */
    public static Map<String, Object> module(Store store, List<Store.Article> articles, int page, String owner,
            boolean withReasons) {
        List<Map<String, Object>> entries = new ArrayList<Map<String, Object>>();
        int from = Math.min(page * PAGE_SIZE, articles.size());
        int to = Math.min(from + PAGE_SIZE, articles.size());
        for (Store.Article article : articles.subList(from, to)) {
            entries.add(entry(store, article, owner, withReasons));
        }
        return json("itemEntries", entries, "nextPageMark", to < articles.size() ? page + 1 : NO_NEXT_PAGE);
    }

    /**
     * An article as a reader list reads it (a MobileReaderItemEntry) for an owner: the likes of
     * the seed and of users count as named likes, those of visitors as likes without a name. In a
     * guess list the reason is a user who liked it, else that it is hot.
     */
    public static Map<String, Object> entry(Store store, Store.Article article, String owner, boolean withReason) {
        int userLikes = 0;
        int visitorLikes = 0;
        Store.User likingUser = null;
        for (String liker : store.owners(article.id, "LIKED")) {
            Store.User user = store.userById(liker);
            if (user == null) {
                visitorLikes++;
            } else {
                userLikes++;
                if (likingUser == null && !liker.equals(owner)) {
                    likingUser = user;
                }
            }
        }
        Object reason = null;
        if (withReason && likingUser != null) {
            reason = json("@type", "MobileSimilarUserReason", "user", likingUser.user);
        } else if (withReason && article.likes >= HOT_LIKES) {
            reason = json("@type", "MobileHotItemReason");
        }
        return json("item", CommentPaths.item(article),
                "websiteName", article.websiteName,
                "numUsersLikeIt", article.likes + userLikes,
                "numUsersWithoutNameLikeIt", visitorLikes,
                "numUsersCommentIt", store.comments(article.id).size(),
                "numWeiboCommentIt", store.weiboComments(article.id).size(),
                "likedByLoginUser", store.hasRecord(owner, article.id, "LIKED"),
                "displayTime", article.displayTime,
                "obBigImageIds", article.bigImageIds,
                "reason", reason);
    }

    /**
     * The page a request asks for: its pageMark, 0 without one.
     */
    public static int pageMark(Request request) {
        String pageMark = request.param("pageMark");
        return pageMark == null ? 0 : Math.max(0, Integer.parseInt(pageMark));
    }

    private static List<String> knownArticles(Store store, List<String> itemIds) {
        List<String> known = new ArrayList<String>();
        for (String id : itemIds) {
            if (store.article(id) != null) {
                known.add(id);
            }
        }
        return known;
    }

    /**
     * Compares dotted versions number by number ("1.10" is after "1.9").
     */
    static int compareVersions(String a, String b) {
        String[] as = a.split("\\.");
        String[] bs = b.split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            int x = i < as.length ? Integer.parseInt(as[i]) : 0;
            int y = i < bs.length ? Integer.parseInt(bs[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }
}
