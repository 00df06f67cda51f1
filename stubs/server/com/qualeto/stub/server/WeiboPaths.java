/*
 * Part of the stand-in for the app's backend (see StubServer): signing in with, and binding, a Sina
 * or QQ Weibo account; the sync settings of a bound account; its friends; publishing an invitation
 * on it. The Weibo side is played here as well: the authorize page ("oauth/authorize") lists the
 * accounts of that Weibo and links each to the redirect that the app's web view intercepts (Sina:
 * "&code=", QQ: "&oauth_token=..&oauth_verifier=.." with the request token's secret "ts" handed
 * out beside the address), and a single sign-on gives the account's own token.
 */
package com.qualeto.stub.server;

import static com.qualeto.stub.server.StubServer.json;

import com.qualeto.android.model.domain.WeiboSyncStyle;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class WeiboPaths implements Paths {
    static final String REDIRECT = "http://www.sample.example/oauth";
    static final String AUTHORIZE_FAILED = "微博授权失败";

    @Override
    public void register(StubServer server) {
        final Store store = server.store();

        // LoadAuthorizeUrlTask: "reg/authapp" before a login, "tool/authapp" to bind.
        server.get("reg/authapp", request -> authorizeAddress(server, request));
        server.get("tool/authapp", request -> {
            request.user();
            return authorizeAddress(server, request);
        });

        // The Weibo's authorize page: one link an account, to the redirect with its grant.
        server.get("oauth/authorize", request -> {
            MobileSocialConnectApp app = MobileSocialConnectApp.valueOf(request.param("app"));
            StringBuilder page = new StringBuilder("<html><body>");
            for (Store.WeiboAccount account : store.weiboAccounts(app)) {
                String redirect = REDIRECT + "?app=" + app.name() + (app == MobileSocialConnectApp.QQ
                        ? "&oauth_token=" + request.param("oauth_token") + "&oauth_verifier=" + store.grant(account)
                        : "&code=" + store.grant(account));
                page.append("<a href=\"").append(redirect).append("\">").append(account.screenName).append("</a>\n");
            }
            return page.append("</body></html>").toString();
        });

        // Sign-in with a Weibo account: its user, or a new one named after it ("_" + its name).
        server.post("login/bindapp/{APP}", request -> {
            Store.WeiboAccount account = authorizedAccount(store, request,
                    MobileSocialConnectApp.valueOf(request.pathParam("APP")));
            if (account == null) {
                return json("msg", AUTHORIZE_FAILED);
            }
            Store.User user = account.userId == null ? null : store.userById(account.userId);
            if (user == null) {
                user = store.addUser(null, null, "_" + account.screenName);
                store.bind(account, user.user.getId());
            }
            String cookie = request.setSessionCookie(store.openSession(user));
            return json("user", user.user, "email", user.email, "cookie", cookie);
        });

        // Binding by the web view (tool/bindapp) or by single sign-on (tool/sso).
        server.post("tool/bindapp", request -> bind(store, request));
        server.post("tool/sso", request -> bind(store, request));

        server.get("tool/apps", request -> {
            Store.WeiboAccount account = boundAccount(store, request);
            return json("settings", json("likeFormat", account.likeFormat, "syncLike", account.syncLike,
                    "syncComment", account.syncComment, "syncCommentLike", account.syncCommentLike));
        });
        server.post("tool/apps", request -> {
            Store.WeiboAccount account = boundAccount(store, request);
            synchronized (store) {
                account.likeFormat = WeiboSyncStyle.toStyle(request.param("likeFormat")).getFormat();
                account.syncLike = Boolean.parseBoolean(request.param("syncLike"));
                account.syncComment = Boolean.parseBoolean(request.param("syncComment"));
                account.syncCommentLike = Boolean.parseBoolean(request.param("syncCommentLike"));
            }
            return json("success", true);
        });

        // The friends of the bound account: users of the app that the user does not follow yet,
        // and the ones who have not joined.
        server.get("weibo/friends", request -> {
            Store.WeiboAccount account = boundAccount(store, request);
            List<String> followings = store.followings(account.userId);
            List<Map<String, Object>> notFollowedUsers = new ArrayList<Map<String, Object>>();
            List<Map<String, Object>> unregisterUsers = new ArrayList<Map<String, Object>>();
            for (String friendId : account.friends) {
                Store.WeiboAccount friend = store.weiboAccount(friendId);
                Map<String, Object> profile = json("weiboScreenName", friend.screenName, "avatarUrl", friend.avatarUrl);
                if (friend.userId == null) {
                    unregisterUsers.add(profile);
                } else if (!followings.contains(friend.userId)) {
                    notFollowedUsers.add(json("user", store.userById(friend.userId).user, "weiboProfile", profile));
                }
            }
            return json("notFollowedUsers", notFollowedUsers, "unregisterUsers", unregisterUsers);
        });

        server.post("invite/weibo/publish", request -> {
            store.publish(boundAccount(store, request), request.param("i"));
            return json("success", true);
        });
    }

    private static Map<String, Object> authorizeAddress(StubServer server, Request request) {
        MobileSocialConnectApp app = MobileSocialConnectApp.valueOf(request.param("app"));
        String authUrl = server.address() + "oauth/authorize?app=" + app.name();
        if (app == MobileSocialConnectApp.SINA) {
            return json("authUrl", authUrl);
        }
        String[] requestToken = server.store().newRequestToken();
        return json("authUrl", authUrl + "&oauth_token=" + requestToken[0], "ts", requestToken[1]);
    }

    /**
     * The account that the request proves: a grant from the authorize page (Sina's code, QQ's
     * verifier with the request token and its secret) or the token of a single sign-on; else null.
     */
    private static Store.WeiboAccount authorizedAccount(Store store, Request request, MobileSocialConnectApp app) {
        if (request.param("code") != null) {
            return store.takeGrant(app, request.param("code"));
        }
        if (request.param("oauth_verifier") != null) {
            return store.takeRequestToken(request.param("oauth_token"), request.param("ts"))
                    ? store.takeGrant(app, request.param("oauth_verifier")) : null;
        }
        return request.param("accessToken") == null ? null : store.weiboAccountByToken(app, request.param("accessToken"));
    }

    private static Map<String, Object> bind(Store store, Request request) {
        Store.User user = request.user();
        Store.WeiboAccount account = authorizedAccount(store, request, MobileSocialConnectApp.valueOf(request.param("app")));
        if (account == null) {
            return json("error", AUTHORIZE_FAILED);
        }
        if (account.userId != null && !account.userId.equals(user.user.getId())) {
            return json("error", "该微博帐号已绑定其他用户");
        }
        store.bind(account, user.user.getId());
        return json();
    }

    private static Store.WeiboAccount boundAccount(Store store, Request request) {
        Store.User user = request.user();
        Store.WeiboAccount account = store.boundWeiboAccount(user.user.getId(),
                MobileSocialConnectApp.valueOf(request.param("app")));
        if (account == null) {
            throw new IllegalStateException("No " + request.param("app") + " account bound");
        }
        return account;
    }
}
