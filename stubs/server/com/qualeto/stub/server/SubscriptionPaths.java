/*
 * Part of the stand-in for the app's backend (see StubServer): the subscription center. It lists
 * the catalog's categories and the channels of a category and type (or all of a type, the most
 * subscribed first), finds channels by name, previews a channel's articles, and subscribes,
 * unsubscribes and reorders the channels of the owner (the logged-in user, or the device), whose
 * list "subscription" (ReaderPaths) gives the main screen's channel menu.
 */
package com.qualeto.stub.server;

import static com.qualeto.stub.server.StubServer.json;

import com.qualeto.model.domain.mobile.MobileSubscription;
import com.qualeto.model.domain.mobile.MobileSubscriptionInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class SubscriptionPaths implements Paths {
    @Override
    public void register(StubServer server) {
        final Store store = server.store();

        // SubscriptionCenterActivity asks for the categories of a type (type=SITE);
        // SubscriptionFragment for the channels of a category (c) and type, or with no c (the
        // ranking) for all channels of the type. A request without c gets both answers.
        server.get("subscription/available", request -> {
            String owner = request.owner();
            String category = request.param("c");
            String type = request.param("type");
            List<MobileSubscriptionInfo> infos = infos(store, owner, store.catalogChannels(category, type));
            return category == null
                    ? json("categoryNames", store.catalogCategories(type), "subscriptionInfos", infos)
                    : json("subscriptionInfos", infos);
        });

        // SubscriptionCenterActivity's search box: the channels whose name holds q.
        server.get("subscription/search", request -> {
            String owner = request.owner();
            String query = request.param("q") == null ? "" : request.param("q").toLowerCase();
            List<MobileSubscription> found = new ArrayList<MobileSubscription>();
            for (MobileSubscription channel : store.channels()) {
                if (channel.getName().toLowerCase().contains(query)) {
                    found.add(channel);
                }
            }
            return json("subscriptionInfos", infos(store, owner, found));
        });

        // SubscriptionPreviewActvity: the channel's newest articles and whether the owner
        // subscribes to it.
        server.get("subscription/preview", request -> {
            String owner = request.owner();
            String id = request.param("id");
            if (store.channel(id) == null) {
                return new StubServer.Answer(404, "No channel " + id);
            }
            Map<String, Object> module = ReaderPaths.module(store, store.articles(id), 0, owner, false);
            return json("itemEntries", module.get("itemEntries"), "subscribed", store.isSubscribed(owner, id));
        });

        // SubscriptionOperationTask: subscribe, unsubscribe.
        server.post("subscription/add", request -> subscribe(store, request, true));
        server.post("subscription/remove", request -> subscribe(store, request, false));

        // MySubscriptionActivity after a drag: the owner's channels in this order.
        server.post("subscription/reorder", request -> {
            store.reorderSubscriptions(request.owner(), request.params("ids[]"));
            return json("success", true);
        });
    }

    private static Object subscribe(Store store, Request request, boolean subscribe) {
        String owner = request.owner();
        String id = request.param("id");
        if (store.channel(id) == null) {
            return new StubServer.Answer(404, "No channel " + id);
        }
        store.subscribe(owner, id, subscribe);
        return json("success", true);
    }

    private static List<MobileSubscriptionInfo> infos(Store store, String owner, List<MobileSubscription> channels) {
        List<MobileSubscriptionInfo> infos = new ArrayList<MobileSubscriptionInfo>();
        for (MobileSubscription channel : channels) {
            infos.add(new MobileSubscriptionInfo(channel, store.isSubscribed(owner, channel.getId())));
        }
        return infos;
    }
}
