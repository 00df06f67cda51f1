/*
 * Part of the stand-in for the app's backend (see StubServer): the MQTT broker of push messages,
 * Moquette (io.moquette:moquette-broker) embedded on 127.0.0.1, in memory (no persistence, no
 * telemetry, no web socket). It knows which topics its clients subscribe to.
 */
package com.qualeto.stub.server;

import io.moquette.BrokerConstants;
import io.moquette.broker.ClientDescriptor;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.moquette.interception.messages.InterceptUnsubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class PushBroker {
    private static final String SERVER_CLIENT_ID = "stub-server";

    private final int port;
    private final Map<String, Set<String>> topicsByClient = new ConcurrentHashMap<String, Set<String>>();
    private Server broker;

    PushBroker(int port) {
        this.port = port;
    }

    int port() {
        return port;
    }

    synchronized void start() {
        Properties properties = new Properties();
        properties.setProperty(BrokerConstants.HOST_PROPERTY_NAME, "127.0.0.1");
        properties.setProperty(BrokerConstants.PORT_PROPERTY_NAME, String.valueOf(port));
        properties.setProperty(BrokerConstants.WEB_SOCKET_PORT_PROPERTY_NAME, BrokerConstants.DISABLED_PORT_BIND);
        properties.setProperty(BrokerConstants.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        properties.setProperty(BrokerConstants.ENABLE_TELEMETRY_NAME, "false");
        properties.setProperty(BrokerConstants.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
        broker = new Server();
        try {
            broker.startServer(new MemoryConfig(properties), Collections.singletonList(new Subscriptions()));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the push broker on port " + port, e);
        }
    }

    synchronized void stop() {
        if (broker != null) {
            broker.stopServer();
            broker = null;
        }
        topicsByClient.clear();
    }

    /**
     * Drops every client, as at the start of a test.
     */
    synchronized void disconnectAll() {
        for (ClientDescriptor client : broker.listConnectedClients()) {
            broker.disconnectAndPurgeClientState(client.getClientID());
        }
        topicsByClient.clear();
    }

    /**
     * The topics that connected clients subscribe to now.
     */
    Set<String> topics() {
        Set<String> topics = new LinkedHashSet<String>();
        for (Set<String> clientTopics : topicsByClient.values()) {
            topics.addAll(clientTopics);
        }
        return topics;
    }

    synchronized void publish(String topic, byte[] payload) {
        broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_LEAST_ONCE)
                .retained(false).payload(Unpooled.copiedBuffer(payload)).build(), SERVER_CLIENT_ID);
    }

    private final class Subscriptions extends AbstractInterceptHandler {
        @Override
        public String getID() {
            return "stub-server-subscriptions";
        }

        @Override
        public void onSubscribe(InterceptSubscribeMessage message) {
            topicsByClient.computeIfAbsent(message.getClientID(), id -> ConcurrentHashMap.newKeySet())
                    .add(message.getTopicFilter());
        }

        @Override
        public void onUnsubscribe(InterceptUnsubscribeMessage message) {
            Set<String> topics = topicsByClient.get(message.getClientID());
            if (topics != null) {
                topics.remove(message.getTopicFilter());
            }
        }

        @Override
        public void onDisconnect(InterceptDisconnectMessage message) {
            topicsByClient.remove(message.getClientID());
        }

        @Override
        public void onConnectionLost(InterceptConnectionLostMessage message) {
            topicsByClient.remove(message.getClientID());
        }

        @Override
        public void onSessionLoopError(Throwable error) {
            error.printStackTrace();
        }
    }
}
