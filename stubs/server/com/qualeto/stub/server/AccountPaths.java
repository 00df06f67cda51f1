/*
 * Part of the stand-in for the app's backend (see StubServer): logging in with email and password,
 * registration, the logged-in user's details and settings (screen name, profile text, avatar), and
 * following users. The session cookie that login and registration set identifies the user on later
 * requests.
 */
package com.qualeto.stub.server;

import static com.qualeto.stub.server.StubServer.json;

import com.qualeto.model.domain.mobile.MobileNotification.MobileNotificationType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class AccountPaths implements Paths {
    static final String EMAIL_TAKEN = "该邮箱已被注册";
    static final String SCREEN_NAME_TAKEN = "该昵称已被使用";

    @Override
    public void register(StubServer server) {
        final Store store = server.store();

        // LoginTask: a wrong email or password answers without "loginUser".
        server.post("login", request -> {
            Store.User user = store.checkPassword(request.param("email"), request.param("password"));
            if (user == null) {
                return json();
            }
            String cookie = request.setSessionCookie(store.openSession(user));
            return json("loginUser", user.user, "cookie", cookie, "email", user.email);
        });

        // GetUserInfoTask: the user of the session, or 401.
        server.get("user/detail", request -> {
            Store.User user = request.user();
            return json("loginUser", user.user, "email", user.email);
        });

        // RegistrationTask: "errors" (each with its defaultMessage), or the new user's session.
        server.post("reg", request -> {
            List<Map<String, Object>> errors = new ArrayList<Map<String, Object>>();
            String email = request.param("email");
            String screenName = request.param("screenName");
            if (store.userByEmail(email) != null) {
                errors.add(json("field", "email", "defaultMessage", EMAIL_TAKEN));
            }
            if (store.userByScreenName(screenName) != null) {
                errors.add(json("field", "screenName", "defaultMessage", SCREEN_NAME_TAKEN));
            }
            if (!errors.isEmpty()) {
                return json("errors", errors);
            }
            Store.User user = store.addUser(email, request.param("password"), screenName);
            return json("cookie", request.setSessionCookie(store.openSession(user)));
        });

        // The registration screen checks a field as it loses focus: the error text, or nothing.
        server.post("reg/validate", request -> {
            String value = request.param("value");
            if ("email".equals(request.param("tag")) && store.userByEmail(value) != null) {
                return EMAIL_TAKEN;
            }
            if ("screenName".equals(request.param("tag")) && store.userByScreenName(value) != null) {
                return SCREEN_NAME_TAKEN;
            }
            return "";
        });

        server.post("setting/screen_name", request -> {
            Store.User user = request.user();
            String screenName = request.param("sn");
            Store.User owner = store.userByScreenName(screenName);
            if (screenName == null || screenName.trim().isEmpty()) {
                return json("error", "请输入昵称");
            }
            if (owner != null && owner != user) {
                return json("error", SCREEN_NAME_TAKEN);
            }
            store.updateUser(user, screenName, user.user.getImageName(), user.user.getDescription());
            return json("loginUser", user.user, "cookie", request.setSessionCookie(request.session()));
        });

        server.post("setting/profile", request -> {
            Store.User user = request.user();
            store.updateUser(user, user.user.getScreenName(), user.user.getImageName(), request.param("profile"));
            return json("success", true, "loginUser", user.user);
        });

        // The avatar the account screen uploads becomes the user's image.
        server.post("setting/pic", request -> {
            Store.User user = request.user();
            Request.Part file = request.part("file");
            if (file == null || file.data.length == 0) {
                return json("success", false);
            }
            store.setAvatar(user, file.data);
            return json("success", true);
        });

        // ChangeRelationTask and the profile's button: "u" is the user's name.
        server.post("user/follow/add", request -> follow(store, request, true));
        server.post("user/follow/delete", request -> follow(store, request, false));
    }

    private static Object follow(Store store, Request request, boolean following) {
        Store.User user = request.user();
        Store.User followed = store.userByName(request.param("u"));
        if (followed == null) {
            return new StubServer.Answer(404, "No user " + request.param("u"));
        }
        boolean newFollowing = following && !store.followings(user.user.getId()).contains(followed.user.getId());
        store.setFollowing(user.user.getId(), followed.user.getId(), following);
        if (newFollowing) {
            store.addNotification(followed.user.getId(), MobileNotificationType.FOLLOW, user.user.getId(), null, null);
        }
        return json("success", true);
    }
}
