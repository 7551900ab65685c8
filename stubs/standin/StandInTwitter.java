/*
 * Stand-in for Twitter's OAuth 1 and REST server, which is not reachable here. twitter4j (the real
 * library) is pointed at it by src/test/resources/twitter4j.properties. It hands out request
 * tokens, lets a person sign in on the authorise page (signIn: the redirect with the verifier that
 * the page would send the browser to), trades a verified request token for an access token, tells
 * who an access token belongs to (account/verify_credentials) and keeps posted tweets. Tokens and
 * tweets are kept in memory; signatures are not checked.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One counter, next, numbers every request token, verifier, access token and tweet id; handle and
 * signIn share it and both maps under the instance lock. The flow needs this order: request_token,
 * then signIn with the authorise URL carrying that token, then access_token, whose verifier must
 * match; the access token then opens every other path.
 */
public final class StandInTwitter {
    public static final int PORT = 8089;
    private static StandInTwitter instance;

    /** Tweets posted: text, and the size of the attached image (0 without one). */
    public final List<String[]> tweets = new ArrayList<String[]>();
    private final Map<String, String[]> signedIn = new HashMap<String, String[]>();
    private final Map<String, String[]> accessTokens = new HashMap<String, String[]>();
    private int next;

    private StandInTwitter() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static synchronized StandInTwitter get() throws IOException {
        if (instance == null) {
            instance = new StandInTwitter();
        }
        return instance;
    }

    /**
     * The person signs in as this account on the authorise page the app opened (authUrl); the
     * answer is the callback address the page then redirects to.
     */
    public synchronized String signIn(String authUrl, long id, String name) {
        String token = param(authUrl, "oauth_token");
        String verifier = "V" + (++next);
        signedIn.put(token, new String[] {String.valueOf(id), name, verifier});
        return "http://127.0.0.1/twitter/callback?oauth_token=" + token + "&oauth_verifier=" + verifier;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int status = 200;
        String answer;
        synchronized (this) {
            // Any caller gets a request token here; the consumer key and callback are not looked
            // at, unlike Twitter, which checks them.
            if (path.endsWith("/oauth/request_token")) {
                int n = ++next;
                answer = "oauth_token=RT" + n + "&oauth_token_secret=RS" + n + "&oauth_callback_confirmed=true";
            } else if (path.endsWith("/oauth/access_token")) {
                String[] user = signedIn.remove(header(auth, "oauth_token"));
                String verifier = header(auth, "oauth_verifier");
                if (verifier.isEmpty()) {
                    verifier = decode(param("?" + body, "oauth_verifier"));
                }
                if (user == null || !user[2].equals(verifier)) {
                    status = 401;
                    answer = "Invalid request token";
                } else {
                    String token = user[0] + "-AT" + (++next);
                    accessTokens.put(token, user);
                    answer = "oauth_token=" + token + "&oauth_token_secret=AS" + next + "&user_id=" + user[0]
                            + "&screen_name=" + user[1];
                }
            } else {
                String[] user = accessTokens.get(header(auth, "oauth_token"));
                if (user == null) {
                    status = 401;
                    answer = "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}";
                } else if (path.endsWith("/account/verify_credentials.json")) {
                    answer = userJson(user);
                } else if (path.contains("/statuses/update")) {
                    String text;
                    int media = 0;
                    if (type.startsWith("multipart/form-data")) {
                        Matcher m = Pattern.compile("name=\"status\"\r\n(?:[^\r\n]+\r\n)*\r\n([^\r]*)\r\n").matcher(body);
                        text = m.find() ? new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : "";
                        int start = body.indexOf("name=\"media[]\"");
                        if (start >= 0) {
                            int data = body.indexOf("\r\n\r\n", start) + 4;
                            media = body.indexOf("\r\n--", data) - data;
                        }
                    } else {
                        text = URLDecoder.decode(param("?" + body, "status"), "UTF-8");
                    }
                    // Each status is kept as sent, with no length limit and no refusal of a
                    // repeat, both of which Twitter applies.
                    tweets.add(new String[] {text, String.valueOf(media)});
                    answer = "{\"id\":" + (++next) + ",\"id_str\":\"" + next + "\",\"text\":\"" + text.replace("\"", "\\\"")
                            + "\",\"created_at\":\"Mon Jan 01 00:00:00 +0000 2024\",\"user\":" + userJson(user) + "}";
                } else {
                    status = 404;
                    answer = "{}";
                }
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String userJson(String[] user) {
        return "{\"id\":" + user[0] + ",\"id_str\":\"" + user[0] + "\",\"name\":\"" + user[1] + "\",\"screen_name\":\""
                + user[1] + "\",\"profile_image_url\":\"http://127.0.0.1/files/twitter/" + user[0]
                + "_normal.png\",\"created_at\":\"Mon Jan 01 00:00:00 +0000 2024\"}";
    }

    private static String header(String authorization, String key) {
        Matcher m = Pattern.compile(key + "=\"([^\"]*)\"").matcher(authorization);
        return m.find() ? decode(m.group(1)) : "";
    }

    private static String param(String url, String key) {
        Matcher m = Pattern.compile("[?&]" + key + "=([^&#]*)").matcher(url);
        return m.find() ? m.group(1) : "";
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
