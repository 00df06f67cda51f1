/*
 * Checks how HttpHelper talks to the stub server: how parameters are encoded for GET and POST, how
 * the login session cookie is carried, how failures map to its exceptions, and how multipart
 * uploads are sent. setUp adds echo and upload routes used only by this test. Their handlers store
 * each request they receive in static references, which a test reads after its call returns. The
 * HttpHelper under test comes from the harness, so it shares the harness's session.
 */
package com.qualeto.android.model.helper;

import static com.qualeto.stub.server.StubServer.json;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.qualeto.android.testing.AppHarness;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;
import com.qualeto.stub.server.Request;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.codehaus.jackson.JsonNode;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {
    @Rule
    public final AppHarness app = new AppHarness();

    /**
     * Static because the handlers are registered once and outlive the test instance that
     * registered them; each request overwrites the previous one.
     */
    private static final AtomicReference<Request> received = new AtomicReference<Request>();
    private static final AtomicReference<Request.Part> uploaded = new AtomicReference<Request.Part>();
    /**
     * Static because JUnit makes a new instance for each test, and the routes must be added only
     * on the first setUp.
     */
    private static boolean testPathsRegistered;

    private HttpHelper httpHelper;

    @Before
    public void setUp() {
        // Paths of this test only, which keep what they received.
        if (!testPathsRegistered) {
            testPathsRegistered = true;
            app.server().get("test/echo", request -> {
                received.set(request);
                return json("ok", true);
            });
            app.server().post("test/echo", request -> {
                received.set(request);
                return json("ok", true);
            });
            app.server().post("test/upload", request -> {
                uploaded.set(request.part("file"));
                return json("success", true);
            });
        }
        httpHelper = app.get(HttpHelper.class);
    }

    @Test
    public void paramsGoAsTheServerReadsThemInQueryAndForm() throws Exception {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        // Covers each value kind: a list goes as the same name repeated, null is dropped, an enum
        // goes as its name, booleans and numbers as their text, and "&", "=" and spaces must be
        // escaped so the server reads back one value.
        params.put("ids[]", Arrays.asList("i1", "i2"));
        params.put("sid", null);
        params.put("app", MobileSocialConnectApp.SINA);
        params.put("refresh", true);
        params.put("num", 20);
        params.put("q", "新闻 & more=1");

        // The same map is sent first as a GET query, then as a POST form.
        for (boolean post : new boolean[] {false, true}) {
            JsonNode answer = post ? httpHelper.post("test/echo", params) : httpHelper.get("test/echo", params);
            assertTrue(answer.get("ok").getBooleanValue());
            Request request = received.get();
            assertEquals(post ? "POST" : "GET", request.method());
            assertEquals(Arrays.asList("i1", "i2"), request.params("ids[]"));
            // A null value is left out entirely, not sent as an empty parameter.
            assertFalse(request.params().containsKey("sid"));
            assertEquals("SINA", request.param("app"));
            assertEquals("true", request.param("refresh"));
            assertEquals("20", request.param("num"));
            assertEquals("新闻 & more=1", request.param("q"));
        }
        // A leading "/" stays relative to the server address.
        assertEquals("{\"ok\":true}", httpHelper.postAsString("/test/echo", new HashMap<String, Object>()));
    }

    @Test
    public void theLoginCookieIsSentBackAndIdentifiesTheUser() throws Exception {
        // No cookie exists before logging in.
        assertNull(httpHelper.getCookie());
        app.login("zhou@example.com");
        // The login stores the cookie under the server's session cookie name.
        assertTrue(httpHelper.getCookie().startsWith(Request.SESSION_COOKIE + "="));

        JsonNode detail = httpHelper.get("user/detail", new HashMap<String, Object>());
        assertEquals("周一白", detail.get("loginUser").get("screenName").getTextValue());
        assertEquals("zhou@example.com", detail.get("email").getTextValue());

        // Without the cookie the server does not know the user.
        httpHelper.setNoCookie(true);
        try {
            httpHelper.get("user/detail", new HashMap<String, Object>());
            fail();
        } catch (HttpHelper.AuthenticationException expected) {
        } finally {
            // Restored in finally so later calls, and the harness, send the cookie again.
            httpHelper.setNoCookie(false);
        }
    }

    @Test
    public void failuresMapToTheirExceptions() throws Exception {
        Map<String, Object> none = new HashMap<String, Object>();
        try {
            // Not logged in, so the server rejects user/detail with an authentication error.
            httpHelper.get("user/detail", none);
            fail();
        } catch (HttpHelper.AuthenticationException expected) {
        }
        try {
            // An unknown path comes back as a network error, not as an authentication one.
            httpHelper.get("no/such/path", none);
            fail();
        } catch (HttpHelper.NetworkErrorException expected) {
        }
        ConnectivityManager connectivity = (ConnectivityManager) app.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the post fails as NetworkErrorException, and assertSame shows it
        // is the shared OFFLINE instance.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        try {
            httpHelper.post("test/echo", none);
            fail();
        } catch (HttpHelper.NetworkErrorException expected) {
            assertSame(HttpHelper.NetworkErrorException.OFFLINE, expected);
        }
    }

    @Test
    public void multipartPostUploadsTheFileAndReadsTheAnswer() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff};

        // The answer's "success" field is read as a Boolean.
        assertTrue(httpHelper.multipartPost("test/upload", png, "avatar.png", "image/png", Boolean.class, "success"));
        assertEquals("avatar.png", uploaded.get().filename);
        assertEquals("image/png", uploaded.get().contentType);
        // The server received the file name, content type and bytes exactly as sent.
        assertArrayEquals(png, uploaded.get().data);
    }
}
