/*
 * Stand-in for the live platforms' servers, which can't be had here: the parts of the YouTube Data
 * API v3 (under youtube/v3/ and upload/youtube/v3/) and of Facebook's Graph API (every other path)
 * that the app's live broadcast calls. YouTube: create a broadcast and a stream (the stream's
 * ingestion address is the RTMP server this stand-in is given, its name a fresh key), bind them,
 * transition the broadcast (created -> live -> complete), list and delete it, its live chat and its
 * thumbnail; calls need a bearer token, and each account ("ya29.<account>") sees only its own.
 * Graph: a user's pages (me/accounts), create a live video on the user or a page (its stream_url on
 * the RTMP server), set it LIVE_NOW or end it, read its status and comments, delete it; calls need
 * an access_token that the Facebook login stand-in handed out (facebookUser). Viewers' comments
 * come in through comment(...), as a viewer would write them. All data is kept in memory.
 * Start: java backend.LiveServer [port] [rtmp address].
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LiveServer {
    private final HttpServer http;
    private final String rtmp;
    private int seq;
    /** Facebook: access token -> user or page id; users and pages by id; live videos by id. */
    private final Map<String, String> fbTokens = new HashMap<String, String>();
    private final Map<String, JSONObject> fbNodes = new LinkedHashMap<String, JSONObject>();
    public final Map<String, JSONObject> fbVideos = new LinkedHashMap<String, JSONObject>();
    /** YouTube: broadcasts and streams by id (with their owner), chats by live chat id. */
    public final Map<String, JSONObject> ytBroadcasts = new LinkedHashMap<String, JSONObject>();
    public final Map<String, JSONObject> ytStreams = new LinkedHashMap<String, JSONObject>();
    /** YouTube thumbnails set, bytes by video id. */
    public final Map<String, byte[]> ytThumbnails = new HashMap<String, byte[]>();
    private final Map<String, JSONArray> chats = new HashMap<String, JSONArray>();

    public LiveServer(int port, String rtmp) throws IOException {
        this.rtmp = rtmp;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        new LiveServer(port, args.length > 1 ? args[1] : "rtmp://127.0.0.1/live").start();
        System.out.println("live platforms stand-in listening on 127.0.0.1:" + port);
    }

    public LiveServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** A Facebook account; the token its login hands out. */
    public synchronized String facebookUser(String id, String name) throws JSONException {
        fbNodes.put(id, new JSONObject().put("id", id).put("name", name).put("pages", new JSONArray()));
        String token = "EAA" + UUID.randomUUID().toString().replace("-", "");
        fbTokens.put(token, id);
        return token;
    }

    /** A page the user manages, with a token of its own. */
    public synchronized void facebookPage(String userId, String pageId, String name) throws JSONException {
        String token = "EAAP" + UUID.randomUUID().toString().replace("-", "");
        fbTokens.put(token, pageId);
        fbNodes.put(pageId, new JSONObject().put("id", pageId).put("name", name));
        fbNodes.get(userId).getJSONArray("pages").put(new JSONObject().put("id", pageId).put("name", name)
                .put("access_token", token).put("picture", new JSONObject().put("data", new JSONObject()
                        .put("url", "http://127.0.0.1:" + http.getAddress().getPort() + "/" + pageId + "/picture"))));
    }

    /** A viewer's comment on a Facebook live video or in a YouTube live chat. */
    public synchronized void comment(String videoOrChatId, String text) throws JSONException {
        if (fbVideos.containsKey(videoOrChatId)) {
            fbVideos.get(videoOrChatId).getJSONArray("comments").put(new JSONObject().put("id", "c" + ++seq)
                    .put("message", text));
        } else {
            chats.get(videoOrChatId).put(new JSONObject().put("id", "m" + ++seq).put("snippet", new JSONObject()
                    .put("type", "textMessageEvent").put("displayMessage", text)));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> p = new HashMap<String, String>();
        parse(exchange.getRequestURI().getRawQuery(), p);
        // The YouTube client sends its JSON gzip-compressed.
        byte[] body = read("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(body, StandardCharsets.UTF_8), p);
        }
        int status;
        JSONObject reply;
        try {
            synchronized (this) {
                if (path.startsWith("youtube/v3/") || path.startsWith("upload/youtube/v3/")) {
                    String auth = exchange.getRequestHeaders().getFirst("Authorization");
                    // Any bearer value is taken as the account itself, with no check that it is a
                    // valid token, unlike YouTube, which rejects unknown or expired OAuth tokens
                    // with 401.
                    String owner = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
                    reply = owner == null ? googleError(401, "Login Required.")
                            : youtube(exchange.getRequestMethod(), path.substring(path.indexOf("v3/") + 3), p, body, owner);
                } else {
                    // The token is read only from the query string or a form body here, while the
                    // Graph API also accepts it in an Authorization header.
                    String me = fbTokens.get(p.get("access_token"));
                    reply = me == null ? new JSONObject().put("error", new JSONObject().put("code", 190)
                            .put("message", "Invalid OAuth access token."))
                            : graph(exchange.getRequestMethod(), path, p, me);
                }
            }
            status = reply.has("error") ? reply.getJSONObject("error").optInt("code", 400) : 200;
            status = status < 200 || status > 599 ? 400 : status;
        } catch (JSONException | RuntimeException e) {
            status = 400;
            try {
                reply = googleError(400, "Bad request: " + e);
            } catch (JSONException impossible) {
                reply = new JSONObject();
            }
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    // YouTube Data API v3

    private JSONObject youtube(String method, String path, Map<String, String> p, byte[] body, String owner)
            throws JSONException {
        JSONObject broadcast = p.containsKey("id") ? ytBroadcasts.get(p.get("id")) : null;
        if (broadcast != null && !owner.equals(broadcast.getString("owner"))) {
            return googleError(403, "The broadcast belongs to another channel.");
        }
        // The part parameter is never read and replies carry every field, unlike YouTube, which
        // rejects calls without part and returns only the parts asked for.
        switch (method + " " + path) {
            case "POST liveBroadcasts": {
                JSONObject req = new JSONObject(new String(body, StandardCharsets.UTF_8));
                String id = "b" + ++seq;
                JSONObject snippet = req.getJSONObject("snippet").put("liveChatId", "chat-" + id);
                chats.put("chat-" + id, new JSONArray());
                JSONObject b = new JSONObject().put("kind", "youtube#liveBroadcast").put("id", id).put("snippet", snippet)
                        .put("status", req.getJSONObject("status").put("lifeCycleStatus", "created"))
                        .put("contentDetails", new JSONObject()).put("owner", owner);
                ytBroadcasts.put(id, b);
                return strip(b);
            }
            case "POST liveStreams": {
                JSONObject req = new JSONObject(new String(body, StandardCharsets.UTF_8));
                String id = "s" + ++seq;
                JSONObject cdn = req.getJSONObject("cdn").put("ingestionInfo", new JSONObject()
                        .put("ingestionAddress", rtmp).put("streamName", UUID.randomUUID().toString().substring(0, 8)));
                JSONObject s = new JSONObject().put("kind", "youtube#liveStream").put("id", id)
                        .put("snippet", req.getJSONObject("snippet")).put("cdn", cdn).put("owner", owner);
                ytStreams.put(id, s);
                return strip(s);
            }
            case "POST liveBroadcasts/bind": {
                JSONObject s = ytStreams.get(p.get("streamId"));
                if (broadcast == null || s == null || !owner.equals(s.getString("owner"))) {
                    return googleError(404, "Broadcast or stream not found.");
                }
                broadcast.getJSONObject("contentDetails").put("boundStreamId", s.getString("id"));
                return strip(broadcast);
            }
            case "POST liveBroadcasts/transition": {
                if (broadcast == null) {
                    return googleError(404, "Broadcast not found.");
                }
                String now = broadcast.getJSONObject("status").getString("lifeCycleStatus");
                String to = p.get("broadcastStatus");
                // Only live (from created, once a stream is bound) and complete (from live) are
                // accepted. YouTube also has a testing transition and moves a broadcast to ready
                // after binding. It also checks that the bound stream is receiving video, which
                // this stub never does.
                boolean allowed = "live".equals(to) ? "created".equals(now) && broadcast.getJSONObject("contentDetails")
                        .has("boundStreamId") : "complete".equals(to) && "live".equals(now);
                if (!allowed) {
                    return googleError(403, "Invalid transition.");
                }
                broadcast.getJSONObject("status").put("lifeCycleStatus", to);
                return strip(broadcast);
            }
            // Only a lookup by id is served, so a call with mine or broadcastStatus filters gets
            // an empty list here, unlike YouTube, which lists the channel's broadcasts.
            case "GET liveBroadcasts": {
                JSONArray items = new JSONArray();
                if (broadcast != null) {
                    items.put(strip(broadcast));
                }
                return new JSONObject().put("kind", "youtube#liveBroadcastListResponse").put("items", items);
            }
            // Answers 200 with an empty JSON object, where YouTube answers a delete with 204 and
            // no body.
            case "DELETE liveBroadcasts":
                if (broadcast == null) {
                    return googleError(404, "Broadcast not found.");
                }
                ytBroadcasts.remove(broadcast.getString("id"));
                return new JSONObject();
            case "GET liveChat/messages": {
                JSONArray chat = chats.get(p.get("liveChatId"));
                if (chat == null) {
                    return googleError(404, "Live chat not found.");
                }
                // The page token is the plain index of the next message, so a token that is not a
                // number fails with 400 here, whereas YouTube's page tokens are opaque strings.
                int from = p.containsKey("pageToken") ? Integer.parseInt(p.get("pageToken")) : 0;
                JSONArray items = new JSONArray();
                for (int i = from; i < chat.length(); i++) {
                    items.put(chat.get(i));
                }
                return new JSONObject().put("kind", "youtube#liveChatMessageListResponse").put("items", items)
                        .put("nextPageToken", String.valueOf(chat.length())).put("pollingIntervalMillis", 1000);
            }
            case "POST thumbnails/set": {
                JSONObject b = ytBroadcasts.get(p.get("videoId"));
                // Any non-empty body is stored, with no check of image type or size, and only
                // broadcasts made on this stub count as videos, unlike YouTube, which accepts any
                // video of the channel.
                if (b == null || !owner.equals(b.getString("owner")) || body.length == 0) {
                    return googleError(404, "Video not found.");
                }
                ytThumbnails.put(p.get("videoId"), body);
                return new JSONObject().put("kind", "youtube#thumbnailSetResponse").put("items", new JSONArray());
            }
            default:
                return googleError(404, "Not Found");
        }
    }

    private static JSONObject strip(JSONObject o) throws JSONException {
        JSONObject copy = new JSONObject(o.toString());
        copy.remove("owner");
        return copy;
    }

    private static JSONObject googleError(int code, String message) throws JSONException {
        // Every error carries the reason forbidden whatever its code, where YouTube gives a reason
        // that names the specific failure.
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)
                .put("errors", new JSONArray().put(new JSONObject().put("message", message).put("reason", "forbidden"))));
    }

    // Graph API

    private JSONObject graph(String method, String path, Map<String, String> p, String me) throws JSONException {
        String[] parts = path.split("/");
        String node = "me".equals(parts[0]) ? me : parts[0];
        if (parts.length == 2 && "accounts".equals(parts[1]) && "GET".equals(method)) {
            JSONArray pages = fbNodes.get(node).optJSONArray("pages");
            return new JSONObject().put("data", pages == null ? new JSONArray() : pages);
        }
        if (parts.length == 2 && "live_videos".equals(parts[1]) && "POST".equals(method)) {
            if (!node.equals(me)) {
                return graphError("The token is not the page's.");
            }
            String id = String.valueOf(1000 + ++seq);
            String key = id + "-" + UUID.randomUUID().toString().substring(0, 8);
            JSONObject privacy = p.containsKey("privacy") ? new JSONObject(p.get("privacy")) : new JSONObject();
            JSONObject video = new JSONObject().put("id", id).put("owner", node).put("title", p.get("title"))
                    .put("privacy", privacy.optString("value", "EVERYONE")).put("status", "UNPUBLISHED")
                    .put("stream_url", rtmp + "/" + key).put("permalink_url", "https://www.facebook.com/" + node
                            + "/videos/" + id).put("comments", new JSONArray());
            fbVideos.put(id, video);
            return new JSONObject().put("id", id).put("stream_url", video.getString("stream_url"))
                    .put("permalink_url", video.getString("permalink_url"));
        }
        JSONObject video = fbVideos.get(node);
        if (video == null || !me.equals(video.getString("owner"))) {
            return graphError("Unsupported request: " + method + " " + path);
        }
        if (parts.length == 2 && "comments".equals(parts[1]) && "GET".equals(method)) {
            return new JSONObject().put("data", video.getJSONArray("comments"));
        }
        if (parts.length == 1 && "POST".equals(method)) {
            if ("LIVE_NOW".equals(p.get("status")) && "UNPUBLISHED".equals(video.getString("status"))) {
                video.put("status", "LIVE");
            } else if ("true".equals(p.get("end_live_video")) && "LIVE".equals(video.getString("status"))) {
                video.put("status", "VOD");
            } else {
                return graphError("The live video can't go to that state.");
            }
            return new JSONObject().put("id", node);
        }
        if (parts.length == 1 && "GET".equals(method)) {
            return new JSONObject().put("id", node).put("status", video.getString("status"));
        }
        if (parts.length == 1 && "DELETE".equals(method)) {
            fbVideos.remove(node);
            return new JSONObject().put("success", true);
        }
        return graphError("Unsupported request: " + method + " " + path);
    }

    private static JSONObject graphError(String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("code", 100).put("message", message));
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
