/*
 * Checks JacksonMapper on polymorphic mobile domain types, where an '@type' property in the JSON
 * picks the concrete class. That class must survive both an answer parsed into a JsonNode and a
 * cache file written with toJson and read back. It also covers fromJson(node, type, key), which
 * reads one field of an answer object and gives null when the key is missing or its value is null.
 */
package com.qualeto.model.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.qualeto.android.model.domain.NotificationAggregatesWrapper;
import com.qualeto.model.domain.mobile.MobileArticleNotification;
import com.qualeto.model.domain.mobile.MobileCommentLikeUpdateEntry;
import com.qualeto.model.domain.mobile.MobileCommentUpdateEntry;
import com.qualeto.model.domain.mobile.MobileItemLikeUpdateEntry;
import com.qualeto.model.domain.mobile.MobileNotification;
import com.qualeto.model.domain.mobile.MobileNotificationAggregate;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;
import com.qualeto.model.domain.mobile.MobileUpdateNotificationAggregate;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;
import org.junit.Test;

public class JacksonMapperTest {

    private final JacksonMapper jacksonMapper = new JacksonMapper();

    /**
     * Lets JSON be written with single quotes inside Java strings; no value may contain an
     * apostrophe, since every one becomes a double quote.
     */
    private static String json(String singleQuoted) {
        return singleQuoted.replace('\'', '"');
    }

    @Test
    public void notificationAggregatesKeepTheirClassFromTheServerAndThroughTheCacheFile() throws Exception {
        JsonNode answer = jacksonMapper.createNode(json("{'notificationAggregates':["
                + "{'@type':'MobileNotificationAggregate','notifications':[{'@type':'MobileNotification','type':'FOLLOW',"
                + "'eventUser':{'id':'u1','screenName':'ann'},'time':1000}]},"
                + "{'@type':'MobileUpdateNotificationAggregate','item':{'id':'i1','metadata':'Title'},'newField':1,"
                + "'itemLikeNotifications':[{'@type':'MobileArticleNotification','type':'ITEM_LIKE','item':{'id':'i1'}}],"
                + "'commentNotificationGroups':[{'detail':{'comment':{'id':'c1','content':'hi'},'likeCount':2},"
                + "'likedUsers':[{'id':'u2'}]}]}]}"));
        // The anonymous TypeReference subclass keeps the generic element type at run time, so
        // Jackson builds aggregates rather than maps.
        List<MobileNotificationAggregate> aggregates = jacksonMapper.fromJson(answer,
                new TypeReference<ArrayList<MobileNotificationAggregate>>() {
                }, "notificationAggregates");

        // Wraps the list the way the cache file holds it, then reads it back, so the '@type' ids
        // must also be written by toJson.
        String cacheFile = jacksonMapper.toJson(new NotificationAggregatesWrapper(aggregates));
        List<MobileNotificationAggregate> cached = jacksonMapper.fromJson(cacheFile,
                JacksonMapper.toTypeRef(NotificationAggregatesWrapper.class)).getNotificationAggregates();

        // Both lists face the same checks; assertSame on getClass needs the exact class, so the
        // first aggregate must not come back as a subclass.
        for (List<MobileNotificationAggregate> read : Arrays.asList(aggregates, cached)) {
            assertSame(MobileNotificationAggregate.class, read.get(0).getClass());
            MobileNotification follow = read.get(0).getNotifications().get(0);
            assertSame(MobileNotification.class, follow.getClass());
            assertEquals(MobileNotification.MobileNotificationType.FOLLOW, follow.getType());
            assertEquals("ann", follow.getEventUser().getScreenName());

            MobileUpdateNotificationAggregate update = (MobileUpdateNotificationAggregate) read.get(1);
            assertEquals("Title", update.getItem().getMetadata());
            // The like notification's '@type' must make it a MobileArticleNotification, not the
            // base notification class.
            assertSame(MobileArticleNotification.class, update.getItemLikeNotifications().get(0).getClass());
            assertEquals("c1", update.getCommentNotificationGroups().get(0).getDetail().getComment().getId());
            assertEquals(2, update.getCommentNotificationGroups().get(0).getDetail().getLikeCount());
            assertEquals("u2", update.getCommentNotificationGroups().get(0).getLikedUsers().get(0).getId());
        }
    }

    @Test
    public void updateEntriesKeepTheirClassInAnUntypedAnswer() throws Exception {
        List<MobileUpdateEntry> entries = jacksonMapper.fromJson(json("["
                + "{'@type':'MobileItemLikeUpdateEntry','actionUser':{'id':'u1'},'actionTime':5,'item':{'id':'i1'},"
                + "'itemEntry':{'item':{'id':'i1'},'numUsersLikeIt':3}},"
                + "{'@type':'MobileCommentUpdateEntry','actionUser':{'id':'u2'},'item':{'id':'i2'},"
                + "'commentDetail':{'comment':{'id':'c2'}},'repliedCommentDetail':{'comment':{'id':'c1'}}},"
                + "{'@type':'MobileCommentLikeUpdateEntry','actionUser':{'id':'u3'},'item':{'id':'i3'},"
                + "'commentDetail':{'comment':{'id':'c3'},'likedByLogin':true}}]"),
                new TypeReference<List<MobileUpdateEntry>>() {
                });

        // As the server answers: the list is a value of a Map<String, Object>.
        JsonNode answer = jacksonMapper.createNode(jacksonMapper.toJson(Collections.singletonMap("updates", entries)));
        // The value was written through an Object-typed map entry, so the type ids that make the
        // casts below work must come from each entry's runtime class.
        List<MobileUpdateEntry> read = jacksonMapper.fromJson(answer, new TypeReference<List<MobileUpdateEntry>>() {
        }, "updates");

        MobileItemLikeUpdateEntry like = (MobileItemLikeUpdateEntry) read.get(0);
        // The actionTime 5 must come back as a value whose getTime() is 5.
        assertEquals(5, like.getActionTime().getTime());
        assertEquals(3, like.getItemEntry().getNumUsersLikeIt());
        MobileCommentUpdateEntry comment = (MobileCommentUpdateEntry) read.get(1);
        assertEquals("c2", comment.getCommentDetail().getComment().getId());
        assertEquals("c1", comment.getRepliedCommentDetail().getComment().getId());
        MobileCommentLikeUpdateEntry commentLike = (MobileCommentLikeUpdateEntry) read.get(2);
        assertEquals("u3", commentLike.getActionUser().getId());
        assertEquals(true, commentLike.getCommentDetail().isLikedByLogin());
    }

    @Test
    public void fromJsonGivesNullForAMissingKey() throws Exception {
        // cookie is present, email and errors are absent, and loginUser is an explicit null; each
        // of the last three must give null, through both the Class and the TypeReference forms.
        JsonNode answer = jacksonMapper.createNode(json("{'cookie':'abc','loginUser':null}"));
        assertEquals("abc", jacksonMapper.fromJson(answer, String.class, "cookie"));
        assertNull(jacksonMapper.fromJson(answer, String.class, "email"));
        assertNull(jacksonMapper.fromJson(answer, new TypeReference<List<String>>() {
        }, "errors"));
        assertNull(jacksonMapper.fromJson(answer, MobileUser.class, "loginUser"));
    }
}
