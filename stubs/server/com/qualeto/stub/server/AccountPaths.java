/*
 * Part of the stand-in for the app's backend (see StubServer): logging in with email and password,
 * and the logged-in user's details. The session cookie that login sets identifies the user on
 * later requests.
 */
package com.qualeto.stub.server;

import static com.qualeto.stub.server.StubServer.json;

public final class AccountPaths implements Paths {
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
    }
}
