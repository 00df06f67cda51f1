/*
 * Part of the stand-in for the app's backend (see StubServer): one request as a handler reads it,
 * with its parameters (query and form, or the parts of a multipart upload), its session from the
 * "sid" cookie, and the cookies the answer sets.
 */
package com.qualeto.stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Request {
    public static final String SESSION_COOKIE = "sid";

    /**
     * A file of a multipart upload.
     */
    public static final class Part {
        public final String name;
        public final String filename;
        public final String contentType;
        public final byte[] data;

        Part(String name, String filename, String contentType, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }
    }

    private final String method;
    private final String path;
    private final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
    private final Map<String, Part> parts = new LinkedHashMap<String, Part>();
    private final String sessionToken;
    private final Store store;
    private final List<String> cookiesToSet = new ArrayList<String>();
    private Map<String, String> pathParams = Collections.emptyMap();

    Request(HttpExchange exchange, Store store) throws IOException {
        this.store = store;
        this.method = exchange.getRequestMethod();
        String rawPath = exchange.getRequestURI().getPath();
        this.path = rawPath.replaceAll("^/+", "");
        parseForm(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()));
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8));
        }
        this.sessionToken = cookie(exchange.getRequestHeaders().getFirst("Cookie"), SESSION_COOKIE);
    }

    public String method() {
        return method;
    }

    /**
     * The path without its leading "/", as the app names it: "user/detail".
     */
    public String path() {
        return path;
    }

    /**
     * The first value of a parameter, or null.
     */
    public String param(String name) {
        List<String> values = params.get(name);
        return values == null ? null : values.get(0);
    }

    /**
     * All values of a parameter (a list is sent as "name[]"); empty when there is none.
     */
    public List<String> params(String name) {
        List<String> values = params.get(name);
        return values == null ? Collections.<String> emptyList() : values;
    }

    /**
     * A parameter as a number, or orElse when it is not given.
     */
    public int intParam(String name, int orElse) {
        String value = param(name);
        return value == null ? orElse : Integer.parseInt(value);
    }

    public Long longParam(String name) {
        String value = param(name);
        return value == null ? null : Long.valueOf(value);
    }

    public Map<String, List<String>> params() {
        return params;
    }

    public String pathParam(String name) {
        return pathParams.get(name);
    }

    public Part part(String name) {
        return parts.get(name);
    }

    /**
     * The session the "sid" cookie names, or null.
     */
    public Store.Session session() {
        return store.session(sessionToken);
    }

    /**
     * The logged-in user's id, or null for a visitor or a request without a session.
     */
    public String userId() {
        Store.Session session = session();
        return session == null ? null : session.userId;
    }

    /**
     * The logged-in user of the session; a request without one is answered 401.
     */
    public Store.User user() {
        String userId = userId();
        if (userId == null) {
            throw new StubServer.Unauthorized("Not logged in");
        }
        return store.userById(userId);
    }

    /**
     * Whose state a request reads and changes (subscriptions, collections, records): the logged-in
     * user's id, else the visitor session's token. A request without a session is answered 401.
     */
    public String owner() {
        Store.Session session = session();
        if (session == null) {
            throw new StubServer.Unauthorized("Not authenticated");
        }
        return session.userId != null ? session.userId : session.token;
    }

    /**
     * Sets the session cookie on the answer and returns its value as the app keeps it
     * ("sid=token").
     */
    public String setSessionCookie(Store.Session session) {
        String cookie = SESSION_COOKIE + "=" + session.token;
        cookiesToSet.add(cookie);
        return cookie;
    }

    void setPathParams(Map<String, String> pathParams) {
        this.pathParams = pathParams;
    }

    List<String> cookiesToSet() {
        return cookiesToSet;
    }

    private void parseForm(String form) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.computeIfAbsent(key, k -> new ArrayList<String>()).add(value);
        }
    }

    private void parseMultipart(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int headersStart = start + delimiter.length() + 2;
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            int next = text.indexOf("\r\n" + delimiter, headersStart);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = text.substring(headersStart, headersEnd);
            byte[] data = text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            String name = headerParam(headers, "name");
            String filename = headerParam(headers, "filename");
            String contentType = null;
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-type:")) {
                    contentType = line.substring("content-type:".length()).trim();
                }
            }
            if (filename != null) {
                parts.put(name, new Part(name, filename, contentType, data));
            } else {
                params.computeIfAbsent(name, k -> new ArrayList<String>())
                        .add(new String(data, StandardCharsets.UTF_8));
            }
            start = next + 2;
        }
    }

    private static String headerParam(String headers, String name) {
        int at = headers.indexOf(" " + name + "=\"");
        if (at < 0) {
            at = headers.indexOf(";" + name + "=\"");
        }
        if (at < 0) {
            return null;
        }
        int valueStart = at + name.length() + 3;
        return new String(headers.substring(valueStart, headers.indexOf('"', valueStart))
                .getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    private static String cookie(String header, String name) {
        if (header == null) {
            return null;
        }
        for (String pair : header.split(";")) {
            String[] nameValue = pair.trim().split("=", 2);
            if (nameValue.length == 2 && nameValue[0].equals(name)) {
                return nameValue[1];
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
