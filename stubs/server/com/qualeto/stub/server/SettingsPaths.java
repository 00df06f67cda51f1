/*
 * Part of the stand-in for the app's backend (see StubServer): the settings screens. The login
 * user's notification preferences (whom he hears from, which emails he gets) and the push options
 * of a user or a device are read and saved; the recommended apps are listed; the app's new version
 * (the downloadUrl that android/update answers, see ReaderPaths) is downloaded as a small file.
 * Store.publishVersion makes the server offer a newer version than the app's.
 */
package com.qualeto.stub.server;

import static com.qualeto.stub.server.StubServer.json;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SettingsPaths implements Paths {
    static final List<String> NOTIFY_RANGES = Arrays.asList("NONE", "FOLLOWINGS", "ALL");
    static final List<String> EMAIL_FREQUENCIES = Arrays.asList("NEVER", "AT_ONCE", "DAILY", "WEEKLY");
    static final List<String> PUSH_OPTIONS = Arrays.asList("pushMessage", "pushNewPrivateMsg", "pushNewFollowing",
            "pushAt", "pushCommentLiked", "pushFriendJoin", "pushDiscuss");

    @Override
    public void register(StubServer server) {
        final Store store = server.store();
        final String address = server.address();

        // BaseNotificationSettingActivity: the login user's preferences.
        server.get("setting/notify", request -> json("notifyPref", store.notifyPref(request.user().user.getId())));

        // Unchecking the follow email (emailFollow=false) keeps no frequency: NEVER.
        server.post("setting/notify", request -> {
            String userId = request.user().user.getId();
            Map<String, Object> pref = new LinkedHashMap<String, Object>();
            for (String key : new String[] {"notifyItemLike", "notifyComment", "notifyCommentLike"}) {
                if (!NOTIFY_RANGES.contains(request.param(key))) {
                    return new StubServer.Answer(400, "Bad " + key);
                }
                pref.put(key, request.param(key));
            }
            if (!EMAIL_FREQUENCIES.contains(request.param("emailFollowFrequency"))) {
                return new StubServer.Answer(400, "Bad emailFollowFrequency");
            }
            pref.put("emailFollowFrequency",
                    "true".equals(request.param("emailFollow")) ? request.param("emailFollowFrequency") : "NEVER");
            pref.put("emailPrivateMsg", "true".equals(request.param("emailPrivateMsg")));
            pref.put("emailAt", "true".equals(request.param("emailAt")));
            store.setNotifyPref(userId, pref);
            return json("success", true);
        });

        // The push options of the login user, or of the device for a visitor.
        server.get("setting/push", request -> json("pushOptions", store.pushOptions(request.owner())));

        server.post("setting/push", request -> {
            Map<String, Object> options = new LinkedHashMap<String, Object>();
            for (String key : PUSH_OPTIONS) {
                options.put(key, "true".equals(request.param(key)));
            }
            store.setPushOptions(request.owner(), options);
            return json("success", true);
        });

        // LoadRecommendedAppsTask: each app's logo is one of the server's images.
        server.get("recommended/apps/android", request -> {
            List<Map<String, Object>> apps = new ArrayList<Map<String, Object>>();
            for (Store.RecommendedApp app : store.recommendedApps()) {
                apps.add(json("name", app.name, "description", app.description,
                        "logoUrl", address + "image/" + app.logo, "downloadUrl", app.downloadUrl));
            }
            return json("recommendedApps", apps);
        });

        // AppDownloadService: the package that android/update's downloadUrl names.
        server.get("download/{name}", request -> {
            Store.AppUpdate update = store.appUpdate();
            if (!update.downloadUrl.endsWith("/download/" + request.pathParam("name"))) {
                return new StubServer.Answer(404, "No package " + request.pathParam("name"));
            }
            return new StubServer.Bytes("application/vnd.android.package-archive",
                    ("Qualeto " + update.newestVersion + " package").getBytes(StandardCharsets.UTF_8));
        });
    }
}
