package com.qualeto.android.model.helper;

import android.app.Application;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.commons.R;
import com.qualeto.android.util.Constants;
import com.qualeto.model.service.JacksonMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

/**
 * Talks to the app's server, whose address is the server_address string resource. Paths are
 * relative to it. Parameters go in the query (get) or as a form (post): a null value is left out,
 * a collection is sent as one pair per element under its key (callers name such keys "xxx[]"),
 * an enum by its name, anything else as its text.
 * <p>
 * The session cookie is sent with every request (unless setNoCookie(true)), replaced by any
 * cookie the server sets, and kept in the preferences across restarts.
 * <p>
 * Errors: no network gives NetworkErrorException.OFFLINE, a failed connection or an answer other
 * than 2xx a NetworkErrorException, and an answer 401 an AuthenticationException.
 */
@Singleton
public class HttpHelper {
    private static final String COOKIE_PREF_KEY = "cookie";
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 30000;

    /**
     * The network is down, or the server could not be reached or answered with an error.
     */
    public static class NetworkErrorException extends IOException {
        private static final long serialVersionUID = 1L;

        public static final NetworkErrorException OFFLINE = new NetworkErrorException("Network is not connected");

        public NetworkErrorException(String message) {
            super(message);
        }

        public NetworkErrorException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * The server does not accept the session: the cookie is missing or has expired.
     */
    public static class AuthenticationException extends IOException {
        private static final long serialVersionUID = 1L;

        public AuthenticationException(String message) {
            super(message);
        }
    }

    private final String serverAddress;
    private final JacksonMapper jacksonMapper;
    private final NetworkHelper networkHelper;
    private final PreferencesHelper prefHelper;

    private volatile String cookie;
    private volatile boolean noCookie;

    @Inject
    public HttpHelper(Application application, JacksonMapper jacksonMapper, NetworkHelper networkHelper,
            PreferencesHelper prefHelper) {
        this.serverAddress = application.getString(R.string.server_address);
        this.jacksonMapper = jacksonMapper;
        this.networkHelper = networkHelper;
        this.prefHelper = prefHelper;
        this.cookie = prefHelper.get(String.class, COOKIE_PREF_KEY, null);
    }

    public JsonNode get(String path, Map<String, ?> params) throws IOException {
        return jacksonMapper.createNode(getAsString(path, params));
    }

    public <T> T get(String path, Map<String, ?> params, Class<T> clazz, String jsonKey) throws IOException {
        return jacksonMapper.fromJson(get(path, params), clazz, jsonKey);
    }

    public <T> T get(String path, Map<String, ?> params, TypeReference<T> typeRef, String jsonKey) throws IOException {
        return jacksonMapper.fromJson(get(path, params), typeRef, jsonKey);
    }

    public String getAsString(String path, Map<String, ?> params) throws IOException {
        String query = encode(params);
        String url = url(path);
        if (query.length() > 0) {
            url += (url.indexOf('?') < 0 ? "?" : "&") + query;
        }
        return request("GET", url, null, null);
    }

    public JsonNode post(String path, Map<String, ?> params) throws IOException {
        return jacksonMapper.createNode(postAsString(path, params));
    }

    public String postAsString(String path, Map<String, ?> params) throws IOException {
        return request("POST", url(path), "application/x-www-form-urlencoded; charset=" + Constants.UTF8,
                encode(params).getBytes(Constants.UTF8));
    }

    public void postNoResponse(String path, Map<String, ?> params) throws IOException {
        postAsString(path, params);
    }

    /**
     * Uploads data as the one file of a multipart/form-data request, in the part named "file".
     */
    public <T> T multipartPost(String path, byte[] data, String filename, String mimeType, Class<T> clazz,
            String jsonKey) throws IOException {
        String boundary = "----qualeto" + System.currentTimeMillis();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"" + filename + "\"\r\n"
                + "Content-Type: " + mimeType + "\r\n\r\n").getBytes(Constants.UTF8));
        body.write(data);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(Constants.UTF8));
        String answer = request("POST", url(path), "multipart/form-data; boundary=" + boundary, body.toByteArray());
        return jacksonMapper.fromJson(jacksonMapper.createNode(answer), clazz, jsonKey);
    }

    public String getCookie() {
        return cookie;
    }

    /**
     * A null cookie ends the session. A cookie stored while a login keeps the old one off is the
     * new session's, and goes out from then on.
     */
    public void setCookie(String cookie) {
        this.cookie = cookie;
        this.noCookie = false;
        if (cookie == null) {
            prefHelper.remove(COOKIE_PREF_KEY);
        } else {
            prefHelper.save(cookie, COOKIE_PREF_KEY);
        }
    }

    /**
     * While true, requests go out without the session cookie (as a login does), until a cookie is
     * stored.
     */
    public void setNoCookie(boolean noCookie) {
        this.noCookie = noCookie;
    }

    private String url(String path) {
        // A path may start with "/"; it is still relative to the server address.
        int start = 0;
        while (start < path.length() && path.charAt(start) == '/') {
            start++;
        }
        return serverAddress + path.substring(start);
    }

    private String request(String method, String url, String contentType, byte[] body) throws IOException {
        if (!networkHelper.isConnected()) {
            throw NetworkErrorException.OFFLINE;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            String sessionCookie = cookie;
            if (!noCookie && sessionCookie != null) {
                connection.setRequestProperty("Cookie", sessionCookie);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            int status = connection.getResponseCode();
            keepCookie(connection);
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new AuthenticationException("Not authenticated: " + method + " " + url);
            }
            if (status < 200 || status >= 300) {
                throw new NetworkErrorException("Server answered " + status + ": " + method + " " + url);
            }
            return read(connection.getInputStream());
        } catch (AuthenticationException e) {
            throw e;
        } catch (NetworkErrorException e) {
            throw e;
        } catch (IOException e) {
            throw new NetworkErrorException("Failed to " + method + " " + url, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The server's cookies, as "name=value" pairs joined by "; ", replace the session cookie.
     */
    private void keepCookie(HttpURLConnection connection) {
        StringBuilder pairs = new StringBuilder();
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // Header names are case-insensitive.
            if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) {
                continue;
            }
            for (String setCookie : header.getValue()) {
                int end = setCookie.indexOf(';');
                if (pairs.length() > 0) {
                    pairs.append("; ");
                }
                pairs.append((end < 0 ? setCookie : setCookie.substring(0, end)).trim());
            }
        }
        if (pairs.length() > 0) {
            setCookie(pairs.toString());
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            return IOUtils.toString(in, Constants.UTF8);
        } finally {
            in.close();
        }
    }

    private static String encode(Map<String, ?> params) throws IOException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, ?> param : params.entrySet()) {
            Object value = param.getValue();
            if (value instanceof Collection) {
                for (Object element : (Collection<?>) value) {
                    append(query, param.getKey(), element);
                }
            } else {
                append(query, param.getKey(), value);
            }
        }
        return query.toString();
    }

    private static void append(StringBuilder query, String key, Object value) throws IOException {
        if (value == null) {
            return;
        }
        String text = value instanceof Enum ? ((Enum<?>) value).name() : String.valueOf(value);
        if (query.length() > 0) {
            query.append('&');
        }
        query.append(URLEncoder.encode(key, Constants.UTF8)).append('=').append(URLEncoder.encode(text, Constants.UTF8));
    }
}
