/*
 * Part of the stand-in for the app's backend (see StubServer): the push configuration. GetPushConfTask
 * asks for it and starts PushService with it: the embedded MQTT broker (PushBroker) and the topic
 * of the session's user, or of the device (its deviceId) for a visitor.
 */
package com.qualeto.stub.server;

import static com.qualeto.stub.server.StubServer.json;

public final class PushPaths implements Paths {
    public static String userTopic(String userId) {
        return "users/" + userId;
    }

    public static String deviceTopic(String deviceId) {
        return "devices/" + deviceId;
    }

    /**
     * Whose push options a topic's pushes follow: the user's, or those of the device's visitor
     * session.
     */
    public static String owner(Store store, String topic) {
        return topic.startsWith(userTopic("")) ? topic.substring(userTopic("").length())
                : store.deviceSession(topic.substring(deviceTopic("").length())).token;
    }

    @Override
    public void register(StubServer server) {
        server.get("push/conf", request -> {
            String userId = request.userId();
            String topic = userId != null ? userTopic(userId) : deviceTopic(request.param("deviceId"));
            return json("host", "127.0.0.1", "port", server.pushPort(), "topic", topic);
        });
    }
}
