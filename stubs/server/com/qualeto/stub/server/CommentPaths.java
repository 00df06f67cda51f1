/*
 * Part of the stand-in for the app's backend (see StubServer): the comments of an article here
 * and on Weibo, sorted by time or by likes and read a page at a time; writing a comment or a reply
 * (published on the bound Weibo accounts too when asked), deleting one's own, liking and
 * unliking; a comment's conversation; who liked an article or a comment; the comment sync
 * settings; the users the login user follows (to @-mention one); and a user's updates (his
 * comments, the comments and articles he liked, the likes others gave his comments), newest
 * first, a page before a max action time.
 */
package com.qualeto.stub.server;

import static com.qualeto.stub.server.StubServer.json;

import com.qualeto.model.domain.mobile.MobileSocialConnectApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class CommentPaths implements Paths {
    /**
     * The users of one page of a likers list.
     */
    static final int LIKERS_PAGE_SIZE = 20;

    @Override
    public void register(StubServer server) {
        final Store store = server.store();

        // LoadCommentsTask: an article's comments, TIME_DESC or HOT_DESC (most liked first), the
        // page-th page of num, and how many there are.
        server.get("comment/list/{itemId}", request -> {
            List<Store.Comment> comments = store.comments(request.pathParam("itemId"));
            if ("HOT_DESC".equals(request.param("ord"))) {
                Collections.sort(comments, new Comparator<Store.Comment>() {
                    @Override
                    public int compare(Store.Comment a, Store.Comment b) {
                        return b.likes.size() - a.likes.size();
                    }
                });
            }
            String viewer = request.userId();
            List<Map<String, Object>> page = new ArrayList<Map<String, Object>>();
            for (Store.Comment comment : page(comments, request)) {
                page.add(detail(store, comment, viewer));
            }
            return json("comments", page, "total", comments.size());
        });

        server.get("comment/weibo/list/{itemId}", request -> {
            List<Store.WeiboComment> comments = store.weiboComments(request.pathParam("itemId"));
            if ("HOT_DESC".equals(request.param("ord"))) {
                Collections.sort(comments, new Comparator<Store.WeiboComment>() {
                    @Override
                    public int compare(Store.WeiboComment a, Store.WeiboComment b) {
                        return b.likes + b.likerIds.size() - a.likes - a.likerIds.size();
                    }
                });
            }
            String viewer = request.userId();
            List<Map<String, Object>> page = new ArrayList<Map<String, Object>>();
            for (Store.WeiboComment comment : page(comments, request)) {
                page.add(json("id", comment.id, "content", comment.content, "weiboName", comment.weiboName,
                        "weiboAvatar", comment.weiboAvatar, "qualetoScreenName", comment.qualetoScreenName,
                        "commentTime", comment.time, "verified", comment.verified,
                        "likedByLoginUser", comment.likerIds.contains(viewer),
                        "likedCount", comment.likes + comment.likerIds.size()));
            }
            return json("comments", page, "total", comments.size());
        });

        // CommentActivity: a comment (c) on the article id, a reply when rcid names the replied
        // comment, also sent to the apps app[] (bound ones only).
        server.post("comment/add", request -> {
            Store.User user = request.user();
            String itemId = request.param("id");
            String content = request.param("c");
            String repliedCommentId = request.param("rcid");
            if (store.article(itemId) == null || content == null || content.trim().isEmpty()
                    || (repliedCommentId != null && store.comment(repliedCommentId) == null)) {
                return new StubServer.Answer(400, "Bad comment");
            }
            List<Store.WeiboAccount> accounts = new ArrayList<Store.WeiboAccount>();
            List<MobileSocialConnectApp> syncApps = new ArrayList<MobileSocialConnectApp>();
            for (String app : request.params("app[]")) {
                Store.WeiboAccount account = app.isEmpty() ? null
                        : store.boundWeiboAccount(user.user.getId(), MobileSocialConnectApp.valueOf(app));
                if (account != null) {
                    accounts.add(account);
                    syncApps.add(account.app);
                }
            }
            Store.Comment comment = store.addComment(itemId, user.user.getId(), content, repliedCommentId, syncApps);
            for (Store.WeiboAccount account : accounts) {
                store.publish(account, content);
            }
            return json("commentId", comment.id);
        });

        // DeleteCommentTask: only the author deletes his comment.
        server.post("comment/delete", request -> {
            Store.User user = request.user();
            Store.Comment comment = store.comment(request.param("id"));
            if (comment == null) {
                return new StubServer.Answer(404, "No comment");
            }
            if (!comment.userId.equals(user.user.getId())) {
                return new StubServer.Answer(403, "Not the author");
            }
            store.deleteComment(comment);
            return null;
        });

        // LikeCommentTask: nobody likes his own comment.
        server.post("comment/like", request -> {
            Store.User user = request.user();
            Store.Comment comment = store.comment(request.param("id"));
            if (comment == null) {
                return new StubServer.Answer(404, "No comment");
            }
            if (comment.userId.equals(user.user.getId())) {
                return new StubServer.Answer(403, "Own comment");
            }
            store.likeComment(comment, user.user.getId());
            return json();
        });

        server.post("comment/cancelLike", request -> {
            Store.User user = request.user();
            Store.Comment comment = store.comment(request.param("id"));
            if (comment == null) {
                return new StubServer.Answer(404, "No comment");
            }
            store.cancelLikeComment(comment, user.user.getId());
            return json();
        });

        // LikeWeiboCommentTask: a Weibo comment is liked, never unliked.
        server.post("comment/weibo/like", request -> {
            Store.User user = request.user();
            Store.WeiboComment comment = store.weiboComment(request.param("id"));
            if (comment == null) {
                return new StubServer.Answer(404, "No comment");
            }
            store.likeWeiboComment(comment, user.user.getId());
            return null;
        });

        // The conversation of a comment: the comments it replies to, oldest first, then itself.
        server.get("comment/dialog/{id}", request -> {
            String viewer = request.userId();
            Store.Comment comment = store.comment(request.pathParam("id"));
            if (comment == null) {
                return new StubServer.Answer(404, "No comment");
            }
            List<Map<String, Object>> dialog = new ArrayList<Map<String, Object>>();
            while (comment != null) {
                dialog.add(0, detail(store, comment, viewer));
                comment = comment.repliedCommentId == null ? null : store.comment(comment.repliedCommentId);
            }
            return json("commentDetails", dialog);
        });

        // UserListActivity: the users who liked an article or a comment, page p (0 without p).
        server.get("item/like/users", request -> {
            List<Store.User> likers = new ArrayList<Store.User>();
            for (String owner : store.owners(request.param("id"), "LIKED")) {
                if (store.userById(owner) != null) {
                    likers.add(store.userById(owner));
                }
            }
            return likers(store, likers, request);
        });

        server.get("comment/like/users", request -> {
            Store.Comment comment = store.comment(request.param("id"));
            if (comment == null) {
                return new StubServer.Answer(404, "No comment");
            }
            List<Store.User> likers = new ArrayList<Store.User>();
            for (Store.Like like : comment.likes) {
                likers.add(store.userById(like.userId));
            }
            return likers(store, likers, request);
        });

        // LoadSyncSettingTask: per app, whether the login user bound an account of it, and whether
        // that account takes his comments.
        server.get("comment/thirdparty/sync", request -> {
            String userId = request.user().user.getId();
            List<Map<String, Object>> infos = new ArrayList<Map<String, Object>>();
            for (MobileSocialConnectApp app : MobileSocialConnectApp.values()) {
                Store.WeiboAccount account = store.boundWeiboAccount(userId, app);
                infos.add(json("app", app, "bound", account != null, "sync", account != null && account.syncComment));
            }
            return json("appSyncInfos", infos);
        });

        server.get("setting/sync/comment",
                request -> json("syncComment", store.commentSync(request.user().user.getId())));

        server.post("setting/sync/comment", request -> {
            store.setCommentSync(request.user().user.getId(), Boolean.parseBoolean(request.param("sync")));
            return null;
        });

        // LoadFollowingsTask: all the users the login user follows.
        server.get("user/followings", request -> {
            List<Object> users = new ArrayList<Object>();
            for (String id : store.followings(request.user().user.getId())) {
                users.add(store.userById(id).user);
            }
            return json("followings", users);
        });

        // LoadUserUpdatesTask: the updates of user u, one type a path.
        server.get("user/updates", request -> updates(store, request, true, true, true, false));
        server.get("user/updates/commentLikes", request -> updates(store, request, false, false, false, true));
        server.get("user/updates/itemLikes", request -> updates(store, request, false, false, true, false));
    }

    /**
     * The page-th page of num (page 0 and 20 when not given).
     */
    private static <T> List<T> page(List<T> all, Request request) {
        int page = request.intParam("page", 0);
        int num = request.intParam("num", 20);
        int from = Math.min(page * num, all.size());
        return new ArrayList<T>(all.subList(from, Math.min(from + num, all.size())));
    }

    /**
     * A comment as the app reads it (a MobileCommentDetail) for the login user viewer.
     */
    static Map<String, Object> detail(Store store, Store.Comment comment, String viewer) {
        Store.Article article = store.article(comment.itemId);
        return json("comment", json("id", comment.id, "user", store.userById(comment.userId).user,
                        "item", item(article), "content", comment.content, "commentTime", comment.time,
                        "repliedCommentId", comment.repliedCommentId),
                "likeCount", comment.likes.size(),
                "likedByLogin", viewer != null && store.likes(comment, viewer));
    }

    /**
     * An article as a MobileItem.
     */
    static Map<String, Object> item(Store.Article article) {
        return json("id", article.id, "metadata", article.title, "thumbnailUrl", article.thumbnailUrl,
                "creationTime", article.displayTime);
    }

    /**
     * Page p of likers, with the page's number and the number of pages.
     */
    private static Map<String, Object> likers(Store store, List<Store.User> likers, Request request) {
        int page = request.intParam("p", 0);
        int from = Math.min(page * LIKERS_PAGE_SIZE, likers.size());
        List<Map<String, Object>> userInfos = new ArrayList<Map<String, Object>>();
        for (Store.User liker : likers.subList(from, Math.min(from + LIKERS_PAGE_SIZE, likers.size()))) {
            userInfos.add(SocialPaths.userInfo(store, liker));
        }
        int pageCount = (likers.size() + LIKERS_PAGE_SIZE - 1) / LIKERS_PAGE_SIZE;
        return json("pageNumber", page, "pageCount", pageCount, "userInfos", userInfos);
    }

    /**
     * The updates of user u of the kinds asked for, newest first: num of those before
     * maxActionTime (all when not given), and the max action time of the next page, none after the
     * last one.
     */
    private static Object updates(Store store, Request request, boolean comments, boolean commentLikes,
            boolean itemLikes, boolean likesOfHisComments) {
        Store.User user = store.userByScreenName(request.param("u"));
        if (user == null) {
            return new StubServer.Answer(404, "No user");
        }
        List<Map<String, Object>> updates = updatesOf(store, user, request.userId(), comments, commentLikes, itemLikes,
                likesOfHisComments);
        return SocialPaths.updatesPage(updates, null, request.longParam("maxActionTime"),
                Integer.parseInt(request.param("num")));
    }

    /**
     * The updates of a user of the kinds asked for (MobileUpdateEntries) as the viewer sees them,
     * in no order; the friends' feed gathers those of the followings.
     */
    static List<Map<String, Object>> updatesOf(Store store, Store.User user, String viewer, boolean comments,
            boolean commentLikes, boolean itemLikes, boolean likesOfHisComments) {
        String userId = user.user.getId();
        List<Map<String, Object>> updates = new ArrayList<Map<String, Object>>();
        for (Store.Comment comment : store.allComments()) {
            if (comments && comment.userId.equals(userId)) {
                Store.Comment replied = comment.repliedCommentId == null ? null : store.comment(comment.repliedCommentId);
                updates.add(json("@type", "MobileCommentUpdateEntry", "actionUser", user.user,
                        "actionTime", comment.time, "item", item(store.article(comment.itemId)),
                        "reply", comment.repliedCommentId != null, "commentDetail", detail(store, comment, viewer),
                        "repliedCommentDetail", replied == null ? null : detail(store, replied, viewer)));
            }
            for (Store.Like like : comment.likes) {
                if ((commentLikes && like.userId.equals(userId))
                        || (likesOfHisComments && comment.userId.equals(userId))) {
                    updates.add(json("@type", "MobileCommentLikeUpdateEntry",
                            "actionUser", store.userById(like.userId).user, "actionTime", like.time,
                            "item", item(store.article(comment.itemId)),
                            "commentDetail", detail(store, comment, viewer)));
                }
            }
        }
        for (Store.Record record : store.records()) {
            if (itemLikes && record.owner.equals(userId) && record.action.equals("LIKED")) {
                Store.Article article = store.article(record.itemId);
                updates.add(json("@type", "MobileItemLikeUpdateEntry", "actionUser", user.user,
                        "actionTime", record.time, "item", item(article),
                        "itemEntry", ReaderPaths.entry(store, article, viewer, false)));
            }
        }
        return updates;
    }
}
