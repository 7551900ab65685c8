/*
 * Stand-in for the app's own backend (service.php behind a gateway), which can't be had here. It
 * answers what the app's http, intent, callback and cache classes send: gateway lookup, device
 * token and registration, signed requests with the RetCode envelope, version check, brand URLs,
 * accounts with kick-out of a replaced session, follows as tick lists, the plugin cache with its
 * dictionary and inform ticks, multipart uploads, plain (ranged) downloads and the usage log. All
 * data is kept in memory, uploads in a folder. Start: java backend.BackendServer [port] [folder].
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendServer {
    /** The secret the app's device registration signs with. */
    public String registrationSecret = "YOUR_CHECKSUM_SALT";
    public int latestVersionCode = 1;
    /** RetCode of the version reply when a newer version exists: 2 optional, 3 or other forced. */
    public int upgradeRetCode = 2;
    public String upgradeUrl = "http://127.0.0.1/download/latest.apk";
    public String brandUrlSimplified = "http://127.0.0.1/brand/zh-cn.html";
    public String brandUrlTraditional = "http://127.0.0.1/brand/zh-tw.html";
    public String brandUrlDefault = "http://127.0.0.1/brand/index.html";
    /** Seconds a client may keep a plugin-cache reply. */
    public long cacheExpireSeconds = 3600;
    public int tickPageSize = 20;
    /** Requests served, by Fun/op. */
    public final Map<String, AtomicInteger> hits = new HashMap<String, AtomicInteger>();
    public final List<JSONObject> usageLog = new ArrayList<JSONObject>();

    private final HttpServer http;
    private final File files;
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Map<String, String> salts = new HashMap<String, String>();
    private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final List<Follow> follows = new ArrayList<Follow>();
    private final List<JSONObject> informs = new ArrayList<JSONObject>();
    private final Map<String, Plugin> plugins = new HashMap<String, Plugin>();
    private int tick;

    private static final class Follow {
        int seq;
        String follower;
        String followee;
        long added;
        int deletedTick;
    }

    /** A plugin-cache list: its dictionary and its rows, each a key and values in column order. */
    private static final class Plugin {
        int version = 1;
        JSONArray columns = new JSONArray();
        final Map<Integer, JSONArray> rows = new LinkedHashMap<Integer, JSONArray>();
    }

    public BackendServer(int port, File files) throws IOException {
        this.files = files;
        Plugin plans = new Plugin();
        for (String[] column : new String[][] {{"ItemCode", "varchar"}, {"Currency", "varchar"}, {"Price", "varchar"},
                {"GB", "int"}, {"UM", "varchar"}, {"DefaultQty", "int"}}) {
            plans.columns.put(new JSONArray().put(column[0]).put(column[0]).put(column[1]));
        }
        plans.rows.put(1, new JSONArray().put("S50").put("USD").put("1.99").put(50).put("month").put(1));
        plans.rows.put(2, new JSONArray().put("S200").put("USD").put("4.99").put(200).put("month").put(1));
        plugins.put("wonderfie/getStorageItems", plans);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        File folder = new File(args.length > 1 ? args[1] : "target/backend-files");
        new BackendServer(port, folder).start();
        System.out.println("backend stand-in listening on 127.0.0.1:" + port + ", files in " + folder);
    }

    public BackendServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** Replaces the rows of a plugin list and tells clients through a new inform tick. */
    public synchronized void putPluginRows(String plugin, String op, Map<Integer, JSONArray> rows) {
        Plugin p = plugins.get(plugin + "/" + op);
        p.rows.clear();
        p.rows.putAll(rows);
        try {
            informs.add(new JSONObject().put("tick", ++tick).put("Plugin", plugin).put("cacheType", op).put("Param", ""));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized int hitCount(String funOp) {
        AtomicInteger n = hits.get(funOp);
        return n == null ? 0 : n.get();
    }

    /** URL of a file stored by an upload. */
    public String fileUrl(String folder, String name) {
        return "http://127.0.0.1/files/" + folder + "/" + name;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/pages/")) {
                servePage(exchange, path.substring("/pages/".length()));
                return;
            }
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/files/")) {
                serveFile(exchange, new File(files, path.substring("/files/".length())));
                return;
            }
            byte[] body = readAll(exchange.getRequestBody());
            if (path.endsWith("/log.php")) {
                synchronized (this) {
                    usageLog.add(new JSONObject(new String(body, StandardCharsets.UTF_8)));
                }
                reply(exchange, 200, "{}");
                return;
            }
            Map<String, String> params = new HashMap<String, String>();
            Map<String, byte[]> uploads = new HashMap<String, byte[]>();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), params, uploads);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            JSONObject answer;
            synchronized (this) {
                answer = dispatch(exchange, params, uploads);
            }
            reply(exchange, 200, ascii(answer.toString()));
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, "");
        }
    }

    private JSONObject dispatch(HttpExchange exchange, Map<String, String> p, Map<String, byte[]> uploads)
            throws Exception {
        String fun = p.get("Fun");
        String op = p.get("op");
        String funOp = (fun == null ? "" : fun) + "/" + op;
        hits.computeIfAbsent(funOp, k -> new AtomicInteger()).incrementAndGet();
        String dev = p.get("devCode");
        if (fun == null) {
            if ("gateway".equals(op)) {
                String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
                return new JSONObject().put("AppServer", host).put("HTTPS", "off")
                        .put("UploadServer", new JSONArray().put(host));
            }
            if ("token".equals(op)) {
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, "");
                return new JSONObject().put("token", token);
            }
            if ("register".equals(op)) {
                String token = p.get("token");
                if (!tokens.containsKey(token) || !check(dev + registrationSecret + token, p.get("chk"))) {
                    return error("Device registration refused");
                }
                String salt = UUID.randomUUID().toString().replace("-", "");
                salts.put(dev, salt);
                return new JSONObject().put("salt", salt);
            }
            return error("Unknown operation");
        }
        String salt = salts.get(dev);
        if (salt == null || !check(dev + salt + op, p.get("chk"))) {
            return error("Device not registered");
        }
        String user = sessions.get(p.get("logininfo"));
        if ("kicked".equals(user)) {
            return new JSONObject().put("RetCode", 999);
        }
        switch (funOp) {
            case "/version":
                int ver = Integer.parseInt(p.get("ver"));
                if (ver >= latestVersionCode) {
                    return new JSONObject().put("RetCode", 0);
                }
                return new JSONObject().put("RetCode", upgradeRetCode).put("version", String.valueOf(latestVersionCode))
                        .put("displayVersion", "1." + latestVersionCode).put("versionInfo", "Version " + latestVersionCode)
                        .put("upgradeUrl", upgradeUrl);
            case "brand/gwappUrl":
                return ok().put("url_s", brandUrlSimplified).put("url_t", brandUrlTraditional).put("url_def", brandUrlDefault);
            case "mem/register":
                return register(p);
            case "mem/login":
                return login(p.get("userid"), p.get("passwd"));
            case "follow/addFollow":
                return addFollow(user, p.get("UserNbr"));
            case "follow/delFollow":
                return delFollow(user, p.get("FollowSeq"));
            case "follow/followerNewList":
            case "follow/followerOldList":
            case "follow/followingNewList":
            case "follow/followingOldList":
                return followList(op, p.get("UserNbr"), Integer.parseInt(p.get("Tick")));
            case "album/upload":
            case "album/uploadAttach":
            case "album/uploadCover":
                return storeUploads("albums/" + p.get("nbr"), uploads);
            case "cache/inform":
                return inform(p.get("_lastTick"));
            default:
                if ("cache".equals(fun)) {
                    return cache(p);
                }
                return error("Unknown operation");
        }
    }

    private JSONObject register(Map<String, String> p) throws JSONException {
        String userid = p.get("userid");
        for (JSONObject u : users.values()) {
            if (u.getString("userid").equals(userid)) {
                return error("wf_member_user_exists");
            }
        }
        String nbr = "U" + (users.size() + 1);
        users.put(nbr, new JSONObject().put("userid", userid).put("UserNbr", nbr).put("name", p.get("name"))
                .put("photo", "").put("public_yn", "1").put("passwd", p.get("passwd")));
        return login(userid, p.get("passwd"));
    }

    /** A new login replaces the user's earlier session, which is then kicked out. */
    private JSONObject login(String userid, String passwd) throws JSONException {
        for (JSONObject u : users.values()) {
            if (u.getString("userid").equals(userid) && u.getString("passwd").equals(passwd)) {
                String nbr = u.getString("UserNbr");
                for (Map.Entry<String, String> s : sessions.entrySet()) {
                    if (nbr.equals(s.getValue())) {
                        s.setValue("kicked");
                    }
                }
                String loginInfo = UUID.randomUUID().toString();
                sessions.put(loginInfo, nbr);
                JSONObject meminfo = new JSONObject(u.toString());
                meminfo.remove("passwd");
                return ok().put("logininfo", loginInfo).put("meminfo", meminfo);
            }
        }
        return error("wf_member_login_failed");
    }

    private JSONObject addFollow(String user, String followee) throws JSONException {
        if (user == null) {
            return new JSONObject().put("RetCode", 3);
        }
        if (!users.containsKey(followee)) {
            return error("No such user");
        }
        Follow f = new Follow();
        f.seq = ++tick;
        f.follower = user;
        f.followee = followee;
        f.added = System.currentTimeMillis() / 1000;
        follows.add(f);
        return ok().put("FollowSeq", f.seq);
    }

    private JSONObject delFollow(String user, String seq) throws JSONException {
        for (Follow f : follows) {
            if (String.valueOf(f.seq).equals(seq) && f.follower.equals(user) && f.deletedTick == 0) {
                f.deletedTick = ++tick;
                return ok();
            }
        }
        return error("No such follow");
    }

    /**
     * Tick list: newer rows than Tick (newest first), or with Tick 0 or too many newer rows the
     * newest page; older rows than Tick for the *OldList ops. IsNext tells that older rows remain.
     */
    private JSONObject followList(String op, String userNbr, int since) throws JSONException {
        boolean followers = op.startsWith("follower");
        List<Follow> rows = new ArrayList<Follow>();
        JSONArray deleted = new JSONArray();
        for (int i = follows.size() - 1; i >= 0; i--) {
            Follow f = follows.get(i);
            if (!userNbr.equals(followers ? f.followee : f.follower)) {
                continue;
            }
            if (f.deletedTick != 0) {
                if (f.deletedTick > since && f.seq <= since) {
                    deleted.put(f.seq);
                }
            } else {
                rows.add(f);
            }
        }
        boolean newer = op.endsWith("NewList");
        List<Follow> page = new ArrayList<Follow>();
        boolean fresh = false;
        for (Follow f : rows) {
            if (newer ? f.seq > since : f.seq < since) {
                page.add(f);
            }
        }
        if (newer && (since == 0 || page.size() > tickPageSize)) {
            fresh = true;
        }
        boolean more = page.size() > tickPageSize;
        if (more) {
            page = page.subList(0, tickPageSize);
        }
        JSONObject answer = ok().put("Deleted", deleted).put("IsNext", more ? 1 : 0);
        JSONArray out = new JSONArray();
        for (Follow f : page) {
            out.put(new JSONObject().put("FollowSeq", f.seq).put("added", f.added)
                    .put("UserNbr", followers ? f.follower : f.followee));
        }
        answer.put("Rows", out).put("TickMax", newer ? Math.max(tick, since) : -1);
        if ((!newer || fresh) && page.size() > 0) {
            answer.put("TickMin", page.get(page.size() - 1).seq);
        }
        return answer;
    }

    private JSONObject storeUploads(String folder, Map<String, byte[]> uploads) throws IOException, JSONException {
        if (uploads.isEmpty()) {
            return error("No file");
        }
        File dir = new File(files, folder);
        dir.mkdirs();
        for (Map.Entry<String, byte[]> upload : uploads.entrySet()) {
            Files.write(new File(dir, upload.getKey()).toPath(), upload.getValue());
        }
        return ok();
    }

    private JSONObject inform(String lastTick) throws JSONException {
        long since = lastTick == null || lastTick.isEmpty() ? 0 : Long.parseLong(lastTick);
        JSONArray data = new JSONArray();
        for (JSONObject inform : informs) {
            if (inform.getLong("tick") > since) {
                data.put(new JSONObject(inform.toString()));
            }
        }
        return ok().put("InformTick", String.valueOf(tick)).put("Data", data);
    }

    /** RetCode 2 with the dictionary until the client has its version, then the rows. */
    private JSONObject cache(Map<String, String> p) throws JSONException {
        Plugin plugin = plugins.get(p.get("plugin") + "/" + p.get("op"));
        if (plugin == null) {
            return error("No such cache");
        }
        if (!String.valueOf(plugin.version).equals(p.get("_version"))) {
            return new JSONObject().put("RetCode", 2).put("Dict", new JSONObject().put("version", plugin.version)
                    .put("columns", plugin.columns.toString()).put("isDetail", "0").put("loginRequired", "0")
                    .put("isIncrement", "0"));
        }
        int page = Integer.parseInt(p.get("_page"));
        int size = Integer.parseInt(p.get("_pageSize"));
        JSONArray data = new JSONArray();
        int i = 0;
        for (Map.Entry<Integer, JSONArray> row : plugin.rows.entrySet()) {
            if (i >= page * size && i < (page + 1) * size) {
                data.put(new JSONObject().put("key", row.getKey()).put("data", row.getValue()));
            }
            i++;
        }
        return ok().put("Tick", tick).put("Expire", String.valueOf(cacheExpireSeconds)).put("Data", data);
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("RetCode", 1);
    }

    private static JSONObject error(String msg) throws JSONException {
        return new JSONObject().put("RetCode", 0).put("Msg", msg);
    }

    private static boolean check(String text, String chk) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.substring(0, 6).equals(chk);
    }

    private void serveFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile() || !file.getCanonicalPath().startsWith(files.getCanonicalPath())) {
            reply(exchange, 404, "");
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        int from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            from = Math.min(data.length, Integer.parseInt(range.substring(6, range.length() - 1)));
        }
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from == 0 ? -1 : data.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data, from, data.length - from);
        }
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The app reads replies as ISO-8859-1, so anything past ASCII goes out as \\u escapes. */
    private static String ascii(String json) {
        StringBuilder sb = new StringBuilder();
        for (char c : json.toCharArray()) {
            sb.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String body, Map<String, String> params) throws IOException {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    /** Fields go to params; file parts to uploads under their file names. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params,
            Map<String, byte[]> uploads) {
        byte[] marker = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, marker, 0);
        while (start >= 0) {
            int headerStart = start + marker.length + 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            int next = indexOf(body, marker, headerStart);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName != null) {
                uploads.put(new File(fileName).getName(), content);
            } else if (name != null) {
                params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    private static String attribute(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // photos web page endpoints: plain pages (GET /pages/<name>) for the app's web screens

    private final Map<String, String> pages = new HashMap<String, String>();

    /** Serves the HTML at http://127.0.0.1/pages/<name>. */
    public synchronized void putPage(String name, String html) {
        pages.put(name, html);
    }

    private void servePage(HttpExchange exchange, String name) throws IOException {
        String html;
        synchronized (this) {
            html = pages.get(name);
        }
        if (html == null) {
            reply(exchange, 404, "");
            return;
        }
        byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
