/*
 * Stand-in for the app's own backend (service.php behind a gateway), which can't be had here. It
 * answers what the app's http, intent, callback and cache classes send: gateway lookup, device
 * token and registration, signed requests with the RetCode envelope, version check, brand URLs,
 * accounts with kick-out of a replaced session, follows as tick lists, the plugin cache with its
 * dictionary and inform ticks, multipart uploads, plain (ranged) downloads and the usage log; the
 * member area (third-party and SMS-code accounts, profile, password, storage, user info, my-follow
 * pages, member counters, live records, storage orders), each member's push messages, and albums
 * (upload with the plan checks, sync list, delete, public flag, likes, comments, messages, counters,
 * tag config). All data is kept in memory, uploads in a folder. SMS codes are "sent" by keeping
 * them: smsCode(mobile) reads the last one, as the phone's
 * owner would read the SMS. Start: java backend.BackendServer [port] [folder].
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
    /** member area: last SMS code per mobile, mails sent by the password lookup, live records, orders */
    private final Map<String, String[]> smsCodes = new HashMap<String, String[]>();
    public final List<String> passwordMails = new ArrayList<String>();
    private final List<JSONObject> lives = new ArrayList<JSONObject>();
    private final Map<String, JSONObject> orders = new LinkedHashMap<String, JSONObject>();
    private final java.util.Random random = new java.util.Random();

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
        plans.rows.put(1, new JSONArray().put("S50").put("USD").put("1.99").put(50).put("m").put(1));
        plans.rows.put(2, new JSONArray().put("S200").put("USD").put("49.99").put(200).put("y").put(1));
        plugins.put("wonderfie/getStorageItems", plans);
        pages.put("policy.html", "<html><body><h1>User agreement</h1><p>By signing up you agree to use the service"
                + " lawfully; your account data is kept to run it and is not sold.</p></body></html>");
        pages.put("star/list.html", "<html><body><h1>Stars</h1></body></html>");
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
            if ("GET".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getRawQuery() != null) {
                parseForm(exchange.getRequestURI().getRawQuery(), params);
            }
            if ("policy/getPolicy".equals(params.get("Fun") + "/" + params.get("op"))) {
                servePage(exchange, "policy.html");
                return;
            }
            JSONObject answer;
            synchronized (this) {
                answer = dispatch(exchange, params, uploads);
            }
            reply(exchange, 200, answer.toString());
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
        if ("kicked".equals(user) && !funOp.matches("mem/(login|register|pwdLookup)|sms/.*")) {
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
            // member endpoints
            case "mem/update":
                return memUpdate(user, p, uploads);
            case "mem/chgpasswd":
                return memChangePassword(user, p.get("oldpasswd"), p.get("newpasswd"));
            case "mem/pwdLookup":
                return memPasswordLookup(p.get("userid"));
            case "mem/getStorageInfo":
                return memStorageInfo(user);
            case "mem/signout":
                sessions.remove(p.get("logininfo"));
                return ok();
            case "mem/getUserInfo":
                return memUserInfo(p.get("UserNbr"));
            case "sms/getRegisterCode":
            case "sms/getLoginCode":
                return smsSendCode(op, p.get("mobile"));
            case "sms/login":
                return smsLogin(p.get("mobile"), p.get("smscode"));
            case "sms/register":
                return smsRegister(p.get("mobile"), p.get("smscode"), p.get("name"));
            case "follow/myFollowList":
                return myFollowList(user, Integer.parseInt(p.get("_page")), Integer.parseInt(p.get("_pageSize")),
                        Integer.parseInt(p.get("_lastTick")));
            case "live/myLiveList":
                return liveList(user, Integer.parseInt(p.get("_page")), Integer.parseInt(p.get("_pageSize")));
            case "live/addLive":
                return liveAdd(user, p, uploads);
            case "live/delLive":
                return liveDelete(user, p.get("liveId"));
            case "so/StorageSo":
                return storageOrder(user, p);
            case "so/StoragePayment":
                return storagePayment(user, p);
            case "album/upload":
            case "album/uploadAttach":
            case "album/uploadCover":
                return storeUploads("albums/" + p.get("nbr"), uploads);
            // albums endpoints
            case "album/add":
            case "album/update":
                return albumSave(user, op, p);
            case "album/stat":
                return albumStat(p.get("nbr"));
            case "album/getMyList":
                return albumMyList(user, Integer.parseInt(p.get("_page")), p.get("_lastTick"));
            case "album/delByNbrs":
                return albumDelete(user, p.get("nbrs"));
            case "album/setPublicByNbrs":
                return albumSetPublic(user, p.get("nbrs"), "1".equals(p.get("public_yn")));
            case "album/addLike":
                return albumAddLike(user, p.get("AlbumNbr"));
            case "album/delLike":
                return albumDelLike(user, p.get("LikeSeq"));
            case "album/myLikeList":
                return albumMyLikeList(user, Integer.parseInt(p.get("_page")), p.get("_lastTick"));
            case "album/addComment":
                return albumAddComment(user, p.get("AlbumNbr"), p.get("Comment"));
            case "album/commentNewList":
            case "album/commentOldList":
                return albumTickList(op, commentsOf(p.get("AlbumNbr")), Integer.parseInt(p.get("Tick")));
            case "album/msgNewList":
            case "album/msgOldList":
                return albumTickList(op, messagesOf(user), Integer.parseInt(p.get("Tick")));
            case "album/getCounter":
                return albumCounter(p.get("nbrs"));
            case "mem/getAlbumConfig":
                return user == null ? error("wf_member_unlogin_msg")
                        : ok().put("AlbumConfig", albumConfigs.containsKey(user) ? albumConfigs.get(user) : "[]");
            case "mem/setAlbumConfig":
                if (user == null) {
                    return error("wf_member_unlogin_msg");
                }
                albumConfigs.put(user, p.get("AlbumConfig"));
                return ok();
            case "cache/inform":
                return inform(p.get("_lastTick"));
            // maker endpoints
            case "cache/magList":
            case "cache/sceneList":
            case "cache/fontList":
                makerSetUp();
                return cache(p);
            case "cache/magDetail":
                makerSetUp();
                return magDetail(p.get("MagSeq"), p.get("_version"));
            // push message endpoints
            case "msg/msglist":
                return msgList(user, p.get("tick"));
            // explore endpoints
            case "cache/albumExp":
            case "cache/albumExpByNbr":
            case "cache/albumExpCategory":
                return exploreCache(p);
            case "album/albumInfo":
                return albumInfo(p.get("AlbumNbr"));
            case "album/abuse":
                return albumAbuse(user, p.get("AlbumNbr"), p.get("Reason"));
            case "album/albumNewList":
            case "album/albumOldList":
                return albumTickList(op, userAlbumRows(p.get("UserNbr")), Integer.parseInt(p.get("Tick")));
            case "album/likeNewList":
            case "album/likeOldList":
                return albumTickList(op, userLikeRows(p.get("UserNbr")), Integer.parseInt(p.get("Tick")));
            case "follow/albumNewList":
            case "follow/albumOldList":
                return user == null ? error("wf_member_unlogin_msg")
                        : albumTickList(op, followedAlbumRows(user), Integer.parseInt(p.get("Tick")));
            case "album/textInput":
                return textInput();
            default:
                if ("cache".equals(fun)) {
                    return cache(p);
                }
                return error("Unknown operation");
        }
    }

    private JSONObject register(Map<String, String> p) throws JSONException {
        String userid = p.get("userid");
        if ("1".equals(p.get("fb_yn"))) {
            return registerThirdParty(p);
        }
        if (userid == null || userid.isEmpty() || userByUserid(userid) != null) {
            return error(userid == null || userid.isEmpty() ? "wf_member_login_failed" : "wf_member_user_exists");
        }
        return session(newUser(userid, p.get("name"), p.get("passwd")));
    }

    /** A new login replaces the user's earlier session, which is then kicked out. */
    private JSONObject login(String userid, String passwd) throws JSONException {
        JSONObject u = userByUserid(userid);
        if (u == null || u.getString("passwd").isEmpty() || !u.getString("passwd").equals(passwd)) {
            return error("wf_member_login_failed");
        }
        return session(u);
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
        if ("wfmember/memCount".equals(p.get("plugin") + "/" + p.get("op"))) {
            return memberCount(p);
        }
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

    // member endpoints

    /** The last SMS code sent to the number ("" if none), as its owner reads it on the phone. */
    public synchronized String smsCode(String mobile) {
        String[] sent = smsCodes.get(mobile);
        return sent == null ? "" : sent[0];
    }

    /** Storage a user bought (GB) and the day it runs out, as set by a paid storage order. */
    public synchronized JSONObject storageOf(String userNbr) throws JSONException {
        return storageInfo(users.get(userNbr));
    }

    private JSONObject userByUserid(String userid) throws JSONException {
        for (JSONObject u : users.values()) {
            if (u.getString("userid").equals(userid)) {
                return u;
            }
        }
        return null;
    }

    private JSONObject newUser(String userid, String name, String passwd) throws JSONException {
        String nbr = "U" + (users.size() + 1);
        JSONObject u = new JSONObject().put("userid", userid).put("UserNbr", nbr).put("name", name == null ? "" : name)
                .put("photo", "").put("public_yn", "1").put("passwd", passwd == null ? "" : passwd)
                .put("tick", ++tick).put("StorageGb", 1).put("StorageUsed", 0L).put("expire", "2099-12-31");
        users.put(nbr, u);
        return u;
    }

    /** A new login session for the user (any earlier one is kicked out), with the member info. */
    private JSONObject session(JSONObject u) throws JSONException {
        String nbr = u.getString("UserNbr");
        for (Map.Entry<String, String> s : sessions.entrySet()) {
            if (nbr.equals(s.getValue())) {
                s.setValue("kicked");
            }
        }
        String loginInfo = UUID.randomUUID().toString();
        sessions.put(loginInfo, nbr);
        return ok().put("logininfo", loginInfo).put("meminfo", meminfo(u));
    }

    private static JSONObject meminfo(JSONObject u) throws JSONException {
        JSONObject meminfo = new JSONObject();
        for (String key : new String[] {"userid", "UserNbr", "name", "photo", "public_yn", "email"}) {
            if (u.has(key)) {
                meminfo.put(key, u.get(key));
            }
        }
        return meminfo;
    }

    /** fb_yn=1: a third-party account; it is created on first sign-in, later sign-ins just log in. */
    private JSONObject registerThirdParty(Map<String, String> p) throws JSONException {
        String userid = p.get("userid");
        if (userid == null || userid.isEmpty()) {
            return error("wf_member_login_failed");
        }
        JSONObject u = userByUserid(userid);
        if (u == null) {
            u = newUser(userid, p.get("name"), null);
            u.put("thirdParty", true).put("email", p.containsKey("email") ? p.get("email") : "")
                    .put("gender", p.containsKey("gender") ? p.get("gender") : "")
                    .put("birth", p.containsKey("birth") ? p.get("birth") : "")
                    .put("photo", p.containsKey("photoUrl") ? p.get("photoUrl") : "");
        } else if (!u.optBoolean("thirdParty")) {
            return error("wf_member_user_exists");
        }
        return session(u);
    }

    private JSONObject memUpdate(String user, Map<String, String> p, Map<String, byte[]> uploads)
            throws JSONException, IOException {
        if (user == null) {
            return new JSONObject().put("RetCode", 3);
        }
        JSONObject u = users.get(user);
        if (p.containsKey("name")) {
            if (p.get("name").trim().isEmpty()) {
                return error("wf_member_update_failed");
            }
            u.put("name", p.get("name"));
        }
        if (p.containsKey("public_yn")) {
            u.put("public_yn", p.get("public_yn"));
        }
        if (!uploads.isEmpty()) {
            byte[] photo = uploads.values().iterator().next();
            String name = "photo" + (++tick) + ".jpg";
            File dir = new File(files, "users/" + user);
            dir.mkdirs();
            Files.write(new File(dir, name).toPath(), photo);
            u.put("photo", fileUrl("users/" + user, name));
            u.put("StorageUsed", u.getLong("StorageUsed") + photo.length);
        }
        u.put("tick", ++tick);
        return ok().put("meminfo", meminfo(u));
    }

    private JSONObject memChangePassword(String user, String oldPasswd, String newPasswd) throws JSONException {
        if (user == null) {
            return new JSONObject().put("RetCode", 3);
        }
        JSONObject u = users.get(user);
        if (!u.getString("passwd").equals(oldPasswd)) {
            return error("wf_member_pwd_wrong");
        }
        u.put("passwd", newPasswd);
        return ok().put("meminfo", meminfo(u));
    }

    private JSONObject memPasswordLookup(String userid) throws JSONException {
        JSONObject u = userByUserid(userid);
        if (u == null || u.getString("passwd").isEmpty()) {
            return error("wf_member_user_unknown");
        }
        passwordMails.add(userid);
        return ok();
    }

    private JSONObject memStorageInfo(String user) throws JSONException {
        if (user == null) {
            return new JSONObject().put("RetCode", 3);
        }
        return ok().put("StorageInfo", storageInfo(users.get(user)));
    }

    private static JSONObject storageInfo(JSONObject u) throws JSONException {
        return new JSONObject().put("expire", u.getString("expire"))
                .put("StorageUsed", String.valueOf(u.getLong("StorageUsed"))).put("StorageGb", u.getInt("StorageGb"));
    }

    private JSONObject memUserInfo(String csv) throws JSONException {
        JSONArray rows = new JSONArray();
        for (String nbr : csv.split(",")) {
            JSONObject u = users.get(nbr);
            if (u != null) {
                rows.put(new JSONObject().put("UserNbr", nbr).put("UserName", u.getString("name"))
                        .put("UserPhoto", u.getString("photo")).put("UserVip", "0").put("UserTick", u.getLong("tick")));
            }
        }
        return ok().put("Rows", rows);
    }

    /** A new 6-digit code, kept for the number; at most one a minute. */
    private JSONObject smsSendCode(String op, String mobile) throws JSONException {
        if (mobile == null || !mobile.matches("\\+?\\d{6,15}")) {
            return error("wf_mobile_invalid");
        }
        boolean registered = userByUserid(mobile) != null;
        if ("getRegisterCode".equals(op) && registered) {
            return error("wf_member_user_exists");
        }
        if ("getLoginCode".equals(op) && !registered) {
            return error("wf_member_user_unknown");
        }
        String[] last = smsCodes.get(mobile);
        if (last != null && System.currentTimeMillis() - Long.parseLong(last[1]) < 60000) {
            return error("wf_verify_code_wait");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(mobile, new String[] {code, String.valueOf(System.currentTimeMillis())});
        return ok();
    }

    /** A code is good once, for ten minutes. */
    private boolean useSmsCode(String mobile, String code) {
        String[] sent = smsCodes.get(mobile);
        if (sent == null || !sent[0].equals(code) || System.currentTimeMillis() - Long.parseLong(sent[1]) > 600000) {
            return false;
        }
        smsCodes.put(mobile, new String[] {"", sent[1]});
        return true;
    }

    private JSONObject smsLogin(String mobile, String code) throws JSONException {
        JSONObject u = userByUserid(mobile);
        if (u == null) {
            return error("wf_member_user_unknown");
        }
        if (!useSmsCode(mobile, code)) {
            return error("wf_verify_code_wrong");
        }
        return session(u);
    }

    private JSONObject smsRegister(String mobile, String code, String name) throws JSONException {
        if (userByUserid(mobile) != null) {
            return error("wf_member_user_exists");
        }
        if (!useSmsCode(mobile, code)) {
            return error("wf_verify_code_wrong");
        }
        return session(newUser(mobile, name, null));
    }

    /** All the user's follows in pages; past _lastTick only the changes, with Deleted. */
    private JSONObject myFollowList(String user, int page, int size, int since) throws JSONException {
        if (user == null) {
            return new JSONObject().put("RetCode", 3);
        }
        List<Follow> mine = new ArrayList<Follow>();
        JSONArray deleted = new JSONArray();
        for (Follow f : follows) {
            if (!f.follower.equals(user)) {
                continue;
            }
            if (f.deletedTick != 0) {
                if (f.deletedTick > since && f.seq <= since) {
                    deleted.put(f.seq);
                }
            } else if (f.seq > since) {
                mine.add(f);
            }
        }
        JSONArray data = new JSONArray();
        for (int i = page * size; i < Math.min(mine.size(), (page + 1) * size); i++) {
            Follow f = mine.get(i);
            data.put(new JSONObject().put("FollowSeq", f.seq).put("UserNbr", f.followee).put("added", f.added));
        }
        boolean finished = (page + 1) * size >= mine.size();
        return ok().put("IsFinish", finished ? 1 : 0).put("Tick", tick).put("Deleted", page == 0 ? deleted : new JSONArray())
                .put("Data", data);
    }

    /** Detail cache wfmember/memCount: the counters of one user, worked out from what is stored. */
    private JSONObject memberCount(Map<String, String> p) throws JSONException {
        if (!"1".equals(p.get("_version"))) {
            JSONArray columns = new JSONArray();
            for (String c : new String[] {"AlbumCnt", "FollowerCnt", "FollowingCnt", "LikeCnt", "UserTick"}) {
                columns.put(new JSONArray().put(c).put(c).put("int"));
            }
            return new JSONObject().put("RetCode", 2).put("Dict", new JSONObject().put("version", 1)
                    .put("columns", columns.toString()).put("isDetail", "1").put("loginRequired", "0")
                    .put("isIncrement", "0"));
        }
        String nbr = p.get("UserNbr");
        int followers = 0;
        int following = 0;
        for (Follow f : follows) {
            if (f.deletedTick == 0 && f.followee.equals(nbr)) {
                followers++;
            }
            if (f.deletedTick == 0 && f.follower.equals(nbr)) {
                following++;
            }
        }
        JSONObject u = users.get(nbr);
        int albums = u == null ? 0 : userAlbumRows(nbr).size();
        int likes = u == null ? 0 : userLikeRows(nbr).size();
        JSONArray record = new JSONArray().put(albums).put(followers).put(following).put(likes).put(tick);
        return ok().put("Tick", tick).put("Expire", "0").put("Key", 1).put("Data", record.toString());
    }

    private JSONObject liveList(String user, int page, int size) throws JSONException {
        if (user == null) {
            return new JSONObject().put("RetCode", 3);
        }
        List<JSONObject> mine = new ArrayList<JSONObject>();
        for (int i = lives.size() - 1; i >= 0; i--) {
            if (lives.get(i).getString("owner").equals(user)) {
                mine.add(lives.get(i));
            }
        }
        JSONArray data = new JSONArray();
        for (int i = page * size; i < Math.min(mine.size(), (page + 1) * size); i++) {
            JSONObject live = new JSONObject(mine.get(i).toString());
            live.remove("owner");
            data.put(live);
        }
        return ok().put("Data", data).put("IsFinish", (page + 1) * size >= mine.size() ? 1 : 0);
    }

    private JSONObject liveAdd(String user, Map<String, String> p, Map<String, byte[]> uploads)
            throws JSONException, IOException {
        if (user == null) {
            return new JSONObject().put("RetCode", 3);
        }
        int id = ++tick;
        String image = "";
        if (!uploads.isEmpty()) {
            File dir = new File(files, "lives/" + user);
            dir.mkdirs();
            Files.write(new File(dir, id + ".jpg").toPath(), uploads.values().iterator().next());
            image = fileUrl("lives/" + user, id + ".jpg");
        }
        lives.add(new JSONObject().put("owner", user).put("liveId", id).put("name", p.get("name"))
                .put("type", Integer.parseInt(p.get("type"))).put("duration", Integer.parseInt(p.get("duration")))
                .put("added", p.get("added")).put("liveUrl", p.get("liveUrl")).put("Image", image));
        return ok();
    }

    private JSONObject liveDelete(String user, String csv) throws JSONException {
        if (user == null) {
            return new JSONObject().put("RetCode", 3);
        }
        List<String> ids = java.util.Arrays.asList(csv.split(","));
        for (int i = lives.size() - 1; i >= 0; i--) {
            JSONObject live = lives.get(i);
            if (live.getString("owner").equals(user) && ids.contains(String.valueOf(live.getInt("liveId")))) {
                lives.remove(i);
            }
        }
        return ok();
    }

    /** An order for a plan of wonderfie/getStorageItems at its listed price. */
    private JSONObject storageOrder(String user, Map<String, String> p) throws JSONException {
        if (user == null) {
            return new JSONObject().put("RetCode", 3);
        }
        JSONArray plan = null;
        for (JSONArray row : plugins.get("wonderfie/getStorageItems").rows.values()) {
            if (row.getString(0).equals(p.get("ItemCode"))) {
                plan = row;
            }
        }
        int qty = Integer.parseInt(p.get("Qty"));
        if (plan == null || qty < 1 || !plan.getString(1).equals(p.get("Currency"))
                || Math.abs(Double.parseDouble(plan.getString(2)) - Double.parseDouble(p.get("Price"))) > 0.001) {
            return error("wf_payment_order_unknown");
        }
        String soNbr = "SO" + (orders.size() + 1);
        String chk = UUID.randomUUID().toString().substring(0, 8);
        String amount = String.format(java.util.Locale.ROOT, "%.2f", Double.parseDouble(plan.getString(2)) * qty);
        orders.put(soNbr, new JSONObject().put("user", user).put("SoNbr", soNbr).put("SoChkCode", chk).put("SoAmount", amount)
                .put("GB", plan.getInt(3)).put("UM", plan.getString(4)).put("Qty", qty).put("paid", false));
        return ok().put("SoNbr", soNbr).put("SoChkCode", chk).put("SoAmount", amount);
    }

    /** Confirms an order the gateway's receipt shows paid; the user's storage grows by the plan. */
    private JSONObject storagePayment(String user, Map<String, String> p) throws JSONException {
        if (user == null) {
            return new JSONObject().put("RetCode", 3);
        }
        JSONObject order = orders.get(p.get("SoNbr"));
        if (order == null || !order.getString("user").equals(user) || !order.getString("SoChkCode").equals(p.get("SoChkCode"))
                || Math.abs(order.getDouble("SoAmount") - Double.parseDouble(p.get("SoAmount"))) > 0.001
                || order.getBoolean("paid")) {
            return error("wf_payment_order_unknown");
        }
        JSONObject receipt = new JSONObject(p.get("PaymentInfo"));
        if (!"paid".equals(receipt.optString("status")) || !order.getString("SoNbr").equals(receipt.optString("orderId"))) {
            return error("wf_payment_unpaid");
        }
        order.put("paid", true).put("Payment", p.get("Payment")).put("PaymentInfo", receipt);
        JSONObject u = users.get(user);
        java.util.Calendar until = java.util.Calendar.getInstance();
        until.add("m".equalsIgnoreCase(order.getString("UM")) ? java.util.Calendar.MONTH : java.util.Calendar.YEAR,
                order.getInt("Qty"));
        u.put("StorageGb", order.getInt("GB"))
                .put("expire", new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT).format(until.getTime()));
        return ok().put("StorageInfo", storageInfo(u));
    }

    // push message endpoints: each member's messages in order; the tick is the last one a client has

    private final List<Object[]> messages = new ArrayList<Object[]>();

    /**
     * A message for the member: T ("Main" a system notice, "wfAlbum" an album message), alert,
     * category, R, ST. The device learns of it by a push to its queue, then fetches msg/msglist.
     */
    public synchronized void putMessage(String userNbr, JSONObject message) {
        messages.add(new Object[] {userNbr, message});
    }

    private JSONObject msgList(String user, String tick) throws JSONException {
        if (user == null) {
            return error("wf_member_not_login");
        }
        int since = tick == null || tick.isEmpty() ? 0 : Integer.parseInt(tick);
        JSONArray content = new JSONArray();
        for (int i = since; i < messages.size(); i++) {
            if (user.equals(messages.get(i)[0])) {
                content.put(messages.get(i)[1]);
            }
        }
        return ok().put("Content", content).put("tick", String.valueOf(messages.size()));
    }

    // albums endpoints

    /** An album of a member: its pages (files the client must upload), social rows and ticks. */
    private static final class Album {
        String nbr;
        String owner;
        String name = "";
        String tag = "";
        String layers = "";
        int tplSeq;
        boolean open;
        long added;
        int tick;
        int deletedTick;
        final List<String> pages = new ArrayList<String>();
        final List<String> attaches = new ArrayList<String>();
        long bytes;
    }

    /** A like, comment or album message: seq is its tick; row is what the lists send. */
    private static final class Row {
        int seq;
        int deletedTick;
        String user;
        String album;
        JSONObject row;
    }

    private final Map<String, Album> albums = new LinkedHashMap<String, Album>();
    private final List<Row> albumLikes = new ArrayList<Row>();
    private final List<Row> albumComments = new ArrayList<Row>();
    private final List<Row> albumMessages = new ArrayList<Row>();
    private final Map<String, String> albumConfigs = new HashMap<String, String>();
    public int albumPageSize = 20;

    /** Sets a member's storage plan: size in GB, bytes used and the day it ends (yyyy-MM-dd). */
    public synchronized void setStorage(String userNbr, int gb, long used, String expire) throws JSONException {
        users.get(userNbr).put("StorageGb", gb).put("StorageUsed", used).put("expire", expire);
    }

    /** A member's albums as the server holds them: nbr, name, public flag and page file names. */
    public synchronized JSONArray albumsOf(String userNbr) {
        JSONArray out = new JSONArray();
        try {
            for (Album a : albums.values()) {
                if (a.owner.equals(userNbr) && a.deletedTick == 0) {
                    out.put(new JSONObject().put("nbr", a.nbr).put("name", a.name).put("public", a.open)
                            .put("pages", new JSONArray(a.pages)));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** Sets a member's tag configuration, as the member's other phone would have pushed it. */
    public synchronized void putAlbumConfig(String userNbr, String config) {
        albumConfigs.put(userNbr, config);
    }

    /** The tag configuration a member's app last pushed ("[]" if none). */
    public synchronized String albumConfigOf(String userNbr) {
        return albumConfigs.containsKey(userNbr) ? albumConfigs.get(userNbr) : "[]";
    }

    /** Stores an album the way another device of the member would have uploaded it. */
    public synchronized String putAlbum(String userNbr, String name, String layers, Map<String, byte[]> pages)
            throws IOException {
        Album a = new Album();
        a.layers = layers;
        a.nbr = "A" + (albums.size() + 1);
        a.owner = userNbr;
        a.name = name;
        a.open = true;
        a.added = System.currentTimeMillis() / 1000;
        a.tick = ++tick;
        File dir = new File(files, "albums/" + a.nbr);
        dir.mkdirs();
        for (Map.Entry<String, byte[]> page : pages.entrySet()) {
            Files.write(new File(dir, page.getKey()).toPath(), page.getValue());
            a.pages.add(page.getKey());
        }
        albums.put(a.nbr, a);
        return a.nbr;
    }

    /** Another member likes or comments on an album (comment null: a like), as their app would. */
    public synchronized void albumReaction(String userNbr, String nbr, String comment) throws JSONException {
        if (comment == null) {
            albumAddLike(userNbr, nbr);
        } else {
            albumAddComment(userNbr, nbr, comment);
        }
    }

    /** add / update: checks the plan (997 expired, 998 full), then asks for the files not yet uploaded. */
    private JSONObject albumSave(String user, String op, Map<String, String> p) throws JSONException {
        if (user == null) {
            return error("wf_member_unlogin_msg");
        }
        Album a;
        if ("update".equals(op)) {
            a = albums.get(p.get("nbr"));
            if (a == null || !a.owner.equals(user) || a.deletedTick != 0) {
                return error("No such album");
            }
        } else {
            a = new Album();
            a.nbr = "A" + (albums.size() + 1);
            a.owner = user;
            a.added = System.currentTimeMillis() / 1000;
        }
        if (p.containsKey("img_req")) {
            JSONObject u = users.get(user);
            if (u.getString("expire").compareTo(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())) < 0) {
                return new JSONObject().put("RetCode", 997);
            }
            JSONArray images = new JSONArray(p.get("img_req"));
            JSONArray attaches = new JSONArray(p.get("attach_req") == null ? "[]" : p.get("attach_req"));
            long bytes = 0;
            for (JSONArray list : new JSONArray[] {images, attaches}) {
                for (int i = 0; i < list.length(); i++) {
                    bytes += list.getJSONObject(i).getLong("fsize");
                }
            }
            if (u.getLong("StorageUsed") - a.bytes + bytes > u.getInt("StorageGb") * 1024L * 1024L * 1024L) {
                return new JSONObject().put("RetCode", 998);
            }
            u.put("StorageUsed", u.getLong("StorageUsed") - a.bytes + bytes);
            a.bytes = bytes;
            a.pages.clear();
            for (int i = 0; i < images.length(); i++) {
                a.pages.add(images.getJSONObject(i).getString("fname"));
            }
            a.attaches.clear();
            for (int i = 0; i < attaches.length(); i++) {
                a.attaches.add(attaches.getJSONObject(i).getString("fname"));
            }
            a.tag = p.get("tag") == null ? "" : p.get("tag");
            a.layers = p.get("layers") == null ? "" : p.get("layers");
            if (p.get("tpl_seq") != null && !p.get("tpl_seq").isEmpty()) {
                a.tplSeq = Integer.parseInt(p.get("tpl_seq"));
            }
        }
        a.name = p.get("name") == null ? a.name : p.get("name");
        a.open = "1".equals(p.get("public_yn"));
        a.tick = ++tick;
        albums.put(a.nbr, a);
        if (!p.containsKey("img_req")) {
            return ok();
        }
        JSONArray files = new JSONArray();
        for (String page : a.pages) {
            if (!albumFile(a, page).isFile()) {
                files.put(page);
            }
        }
        JSONArray attach = new JSONArray();
        for (String name : a.attaches) {
            if (!albumFile(a, name).isFile()) {
                attach.put(name);
            }
        }
        if (files.length() == 0 && attach.length() == 0) {
            return albumJson(a).put("RetCode", 1).put("stat", 1);
        }
        return ok().put("nbr", a.nbr).put("stat", 0).put("files", files).put("attach", attach);
    }

    private File albumFile(Album a, String name) {
        return new File(files, "albums/" + a.nbr + "/" + name);
    }

    /** Raw album object; stat 1 once every page and attachment is uploaded. */
    private JSONObject albumStat(String nbr) throws JSONException {
        Album a = albums.get(nbr);
        if (a == null) {
            return error("No such album");
        }
        boolean done = true;
        for (String name : a.pages) {
            done &= albumFile(a, name).isFile();
        }
        for (String name : a.attaches) {
            done &= albumFile(a, name).isFile();
        }
        return albumJson(a).put("stat", done ? 1 : 0);
    }

    private JSONObject albumJson(Album a) throws JSONException {
        JSONArray urls = new JSONArray();
        for (String page : a.pages) {
            urls.put(fileUrl("albums/" + a.nbr, page));
        }
        JSONObject attachUrls = new JSONObject();
        for (String name : a.attaches) {
            attachUrls.put(name, fileUrl("albums/" + a.nbr, name));
        }
        return new JSONObject().put("nbr", a.nbr).put("tick", String.format("%010d", a.tick)).put("name", a.name)
                .put("PageUrls", urls).put("ShareImageUrl", urls.length() > 0 ? urls.getString(0) : "")
                .put("ShareLink", "http://127.0.0.1/album/" + a.nbr).put("config", "").put("tag", a.tag)
                .put("layers", a.layers).put("TplSeq", a.tplSeq).put("addedTime", a.added)
                .put("PublicStat", a.open ? 1 : 0).put("AttachUrls", attachUrls);
    }

    /** Pages of the member's albums changed after _lastTick; deleted ones by nbr; Tick for next time. */
    private JSONObject albumMyList(String user, int page, String lastTick) throws JSONException {
        if (user == null) {
            return error("wf_member_unlogin_msg");
        }
        String since = lastTick == null ? "" : lastTick;
        List<Album> changed = new ArrayList<Album>();
        JSONArray deleted = new JSONArray();
        for (Album a : albums.values()) {
            if (!a.owner.equals(user)) {
                continue;
            }
            if (a.deletedTick != 0) {
                if (String.format("%010d", a.deletedTick).compareTo(since) > 0) {
                    deleted.put(a.nbr);
                }
            } else if (String.format("%010d", a.tick).compareTo(since) > 0) {
                changed.add(a);
            }
        }
        JSONArray data = new JSONArray();
        for (int i = page * albumPageSize; i < Math.min(changed.size(), (page + 1) * albumPageSize); i++) {
            data.put(albumJson(changed.get(i)));
        }
        boolean finished = (page + 1) * albumPageSize >= changed.size();
        return ok().put("Deleted", page == 0 ? deleted : new JSONArray()).put("Data", data)
                .put("IsFinish", finished ? 1 : 0).put("Tick", String.format("%010d", tick));
    }

    private JSONObject albumDelete(String user, String nbrs) throws JSONException {
        for (String nbr : nbrs.split(",")) {
            Album a = albums.get(nbr);
            if (a == null || !a.owner.equals(user)) {
                return error("No such album");
            }
        }
        for (String nbr : nbrs.split(",")) {
            Album a = albums.get(nbr);
            a.deletedTick = ++tick;
            JSONObject u = users.get(user);
            u.put("StorageUsed", Math.max(0, u.getLong("StorageUsed") - a.bytes));
        }
        return ok();
    }

    private JSONObject albumSetPublic(String user, String nbrs, boolean open) throws JSONException {
        for (String nbr : nbrs.split(",")) {
            Album a = albums.get(nbr);
            if (a == null || !a.owner.equals(user)) {
                return error("No such album");
            }
            a.open = open;
            a.tick = ++tick;
        }
        return ok();
    }

    private JSONObject albumAddLike(String user, String nbr) throws JSONException {
        Album a = albums.get(nbr);
        if (user == null || a == null) {
            return error(user == null ? "wf_member_unlogin_msg" : "No such album");
        }
        Row like = new Row();
        like.seq = ++tick;
        like.user = user;
        like.album = nbr;
        albumLikes.add(like);
        albumMessage(a, user, "L", "");
        return ok().put("LikeSeq", like.seq);
    }

    private JSONObject albumDelLike(String user, String seq) throws JSONException {
        for (Row like : albumLikes) {
            if (String.valueOf(like.seq).equals(seq) && like.user.equals(user) && like.deletedTick == 0) {
                like.deletedTick = ++tick;
                return ok();
            }
        }
        return error("No such like");
    }

    private JSONObject albumMyLikeList(String user, int page, String lastTick) throws JSONException {
        int since = lastTick == null || lastTick.isEmpty() ? 0 : Integer.parseInt(lastTick);
        List<Row> rows = new ArrayList<Row>();
        JSONArray deleted = new JSONArray();
        for (Row like : albumLikes) {
            if (like.user.equals(user)) {
                if (like.deletedTick > since) {
                    deleted.put(like.album);
                } else if (like.deletedTick == 0 && like.seq > since) {
                    rows.add(like);
                }
            }
        }
        JSONArray data = new JSONArray();
        for (int i = page * albumPageSize; i < Math.min(rows.size(), (page + 1) * albumPageSize); i++) {
            Row like = rows.get(i);
            Album a = albums.get(like.album);
            data.put(new JSONObject().put("LikeSeq", like.seq).put("AlbumNbr", a.nbr)
                    .put("ShareImageUrl", albumJson(a).getString("ShareImageUrl")).put("AlbumTick", a.tick)
                    .put("added", a.added).put("UserNbr", a.owner).put("UserTick", users.get(a.owner).getLong("tick")));
        }
        return ok().put("Deleted", page == 0 ? deleted : new JSONArray()).put("Data", data)
                .put("IsFinish", (page + 1) * albumPageSize >= rows.size() ? 1 : 0).put("Tick", String.valueOf(tick));
    }

    private JSONObject albumAddComment(String user, String nbr, String comment) throws JSONException {
        Album a = albums.get(nbr);
        if (user == null || a == null || comment == null || comment.isEmpty()) {
            return error(user == null ? "wf_member_unlogin_msg" : "No such album");
        }
        Row c = new Row();
        c.seq = ++tick;
        c.user = user;
        c.album = nbr;
        c.row = new JSONObject().put("CmmtSeq", c.seq).put("Comment", comment)
                .put("added", System.currentTimeMillis() / 1000).put("UserNbr", user)
                .put("UserTick", users.get(user).getLong("tick"));
        albumComments.add(c);
        albumMessage(a, user, "C", comment);
        return ok().put("CmmtSeq", c.seq);
    }

    /** Tells an album's owner that someone else liked (L) or commented on (C) it. */
    private void albumMessage(Album a, String from, String type, String text) throws JSONException {
        if (a.owner.equals(from)) {
            return;
        }
        Row m = new Row();
        m.seq = ++tick;
        m.user = a.owner;
        m.album = a.nbr;
        m.row = new JSONObject().put("MsgSeq", m.seq).put("Type", type).put("AlbumNbr", a.nbr).put("Msg", text)
                .put("added", System.currentTimeMillis() / 1000).put("UserNbr", from)
                .put("UserTick", users.get(from).getLong("tick"));
        albumMessages.add(m);
    }

    private List<Row> commentsOf(String nbr) {
        List<Row> out = new ArrayList<Row>();
        for (Row c : albumComments) {
            if (c.album.equals(nbr)) {
                out.add(c);
            }
        }
        return out;
    }

    private List<Row> messagesOf(String user) {
        List<Row> out = new ArrayList<Row>();
        for (Row m : albumMessages) {
            if (m.user.equals(user)) {
                out.add(m);
            }
        }
        return out;
    }

    /** Tick list as followList: newer rows (newest first) or, for *OldList, older ones; IsNext if more. */
    private JSONObject albumTickList(String op, List<Row> all, int since) throws JSONException {
        boolean newer = op.endsWith("NewList");
        List<Row> page = new ArrayList<Row>();
        JSONArray deleted = new JSONArray();
        for (int i = all.size() - 1; i >= 0; i--) {
            Row r = all.get(i);
            if (r.deletedTick != 0) {
                if (r.deletedTick > since && r.seq <= since) {
                    deleted.put(r.seq);
                }
            } else if (newer ? r.seq > since : r.seq < since) {
                page.add(r);
            }
        }
        boolean fresh = newer && (since == 0 || page.size() > tickPageSize);
        boolean more = page.size() > tickPageSize;
        if (more) {
            page = page.subList(0, tickPageSize);
        }
        JSONArray rows = new JSONArray();
        for (Row r : page) {
            rows.put(new JSONObject(r.row.toString()));
        }
        JSONObject answer = ok().put("Deleted", deleted).put("IsNext", more ? 1 : 0).put("Rows", rows)
                .put("TickMax", newer ? Math.max(tick, since) : -1);
        if ((!newer || fresh) && page.size() > 0) {
            answer.put("TickMin", page.get(page.size() - 1).seq);
        }
        return answer;
    }

    private JSONObject albumCounter(String nbrs) throws JSONException {
        JSONArray rows = new JSONArray();
        for (String nbr : nbrs.split(",")) {
            if (!albums.containsKey(nbr)) {
                continue;
            }
            int likes = 0;
            for (Row like : albumLikes) {
                if (like.album.equals(nbr) && like.deletedTick == 0) {
                    likes++;
                }
            }
            rows.put(new JSONObject().put("AlbumNbr", nbr).put("LikeCnt", likes).put("CommentCnt", commentsOf(nbr).size()));
        }
        return ok().put("Rows", rows);
    }

    // explore endpoints: public albums by category (cache lists wfmember/albumExp*), one album's
    // detail, abuse reports, a user's albums and likes, followed users' albums, and the remote text
    // input (a WebSocket pairing the album editor with a computer's page)

    /** An explore category: its number, name, flags (ListUserYn, ListLikeYn, ListCmmtYn, MarkYn) and albums. */
    private static final class ExploreCategory {
        int nbr;
        String name;
        int[] flags;
        final List<String> albums = new ArrayList<String>();
    }

    private final List<ExploreCategory> exploreCategories = new ArrayList<ExploreCategory>();
    private final List<String[]> abuseReports = new ArrayList<String[]>();
    private org.java_websocket.server.WebSocketServer textSocket;
    private final Map<String, org.java_websocket.WebSocket> textPages = new HashMap<String, org.java_websocket.WebSocket>();
    private final Map<org.java_websocket.WebSocket, org.java_websocket.WebSocket> textPairs =
            new HashMap<org.java_websocket.WebSocket, org.java_websocket.WebSocket>();
    /** Port of the text input WebSocket on this machine. */
    public int textSocketPort = 8087;

    /** Adds an explore category holding these albums (in this order). */
    public synchronized void putExploreCategory(int expNbr, String name, boolean listUser, boolean listLike,
            boolean listComment, boolean mark, String... albumNbrs) {
        ExploreCategory c = new ExploreCategory();
        c.nbr = expNbr;
        c.name = name;
        c.flags = new int[] {listUser ? 1 : 0, listLike ? 1 : 0, listComment ? 1 : 0, mark ? 1 : 0};
        c.albums.addAll(java.util.Arrays.asList(albumNbrs));
        exploreCategories.add(c);
    }

    /** Abuse reports received: album number, reporter's UserNbr, reason. */
    public synchronized List<String[]> abuseReports() {
        return new ArrayList<String[]>(abuseReports);
    }

    /** The cache lists, built from what is stored, served as any plugin list (dictionary, then pages). */
    private JSONObject exploreCache(Map<String, String> p) throws JSONException {
        if (!"wfmember".equals(p.get("plugin"))) {
            return error("No such cache");
        }
        String op = p.get("op");
        Plugin list = new Plugin();
        if ("albumExpCategory".equals(op)) {
            for (String c : new String[] {"ExpNbr", "ExpName", "ListUserYn", "ListLikeYn", "ListCmmtYn", "MarkYn"}) {
                list.columns.put(new JSONArray().put(c).put(c).put("ExpName".equals(c) ? "varchar" : "int"));
            }
            for (ExploreCategory c : exploreCategories) {
                list.rows.put(c.nbr, new JSONArray().put(c.nbr).put(c.name).put(c.flags[0]).put(c.flags[1])
                        .put(c.flags[2]).put(c.flags[3]));
            }
        } else {
            for (String c : new String[] {"AlbumNbr", "ShareImageUrl", "UserNbr", "UserTick", "added", "AlbumTick",
                    "CommentCnt", "LikeCnt"}) {
                list.columns.put(new JSONArray().put(c).put(c)
                        .put("AlbumNbr".equals(c) || "ShareImageUrl".equals(c) || "UserNbr".equals(c) ? "varchar" : "int"));
            }
            List<String> nbrs = new ArrayList<String>();
            if ("albumExp".equals(op)) {
                // the newest first
                nbrs.addAll(albums.keySet());
                java.util.Collections.reverse(nbrs);
            } else {
                for (ExploreCategory c : exploreCategories) {
                    if (String.valueOf(c.nbr).equals(p.get("ExpNbr"))) {
                        nbrs.addAll(c.albums);
                    }
                }
            }
            for (String nbr : nbrs) {
                Album a = albums.get(nbr);
                if (a == null || !a.open || a.deletedTick != 0) {
                    continue;
                }
                JSONObject counter = albumCounter(nbr).getJSONArray("Rows").getJSONObject(0);
                list.rows.put(Integer.parseInt(nbr.substring(1)), new JSONArray().put(nbr)
                        .put(albumJson(a).getString("ShareImageUrl")).put(a.owner).put(users.get(a.owner).getLong("tick"))
                        .put(a.added).put(a.tick).put(counter.getInt("CommentCnt")).put(counter.getInt("LikeCnt")));
            }
        }
        plugins.put("wfmember/" + op, list);
        return cache(p);
    }

    /** One public album with its owner and counters (no login needed). */
    private JSONObject albumInfo(String nbr) throws JSONException {
        Album a = albums.get(nbr);
        if (a == null || !a.open || a.deletedTick != 0) {
            return error("No such album");
        }
        JSONObject album = albumJson(a);
        JSONObject counter = albumCounter(nbr).getJSONArray("Rows").getJSONObject(0);
        return ok().put("Data", new JSONObject().put("AlbumNbr", a.nbr).put("name", a.name)
                .put("ShareLink", album.getString("ShareLink")).put("ShareImageUrl", album.getString("ShareImageUrl"))
                .put("PageUrls", album.getJSONArray("PageUrls")).put("UserNbr", a.owner)
                .put("UserTick", users.get(a.owner).getLong("tick")).put("added", a.added)
                .put("CommentCnt", counter.getInt("CommentCnt")).put("LikeCnt", counter.getInt("LikeCnt"))
                .put("AlbumTick", a.tick).put("layers", a.layers).put("TplSeq", a.tplSeq));
    }

    private JSONObject albumAbuse(String user, String nbr, String reason) throws JSONException {
        if (user == null) {
            return error("wf_member_unlogin_msg");
        }
        if (!albums.containsKey(nbr) || reason == null || reason.isEmpty()) {
            return error("No such album");
        }
        abuseReports.add(new String[] {nbr, user, reason});
        return ok();
    }

    /** A member's public albums as tick rows, oldest change first (seq is the album's tick). */
    private List<Row> userAlbumRows(String userNbr) throws JSONException {
        List<Row> rows = new ArrayList<Row>();
        for (Album a : albums.values()) {
            if (a.owner.equals(userNbr) && a.open && a.deletedTick == 0) {
                Row r = new Row();
                r.seq = a.tick;
                r.album = a.nbr;
                r.user = a.owner;
                r.row = new JSONObject().put("AlbumNbr", a.nbr).put("AlbumTick", a.tick)
                        .put("ShareImageUrl", albumJson(a).getString("ShareImageUrl")).put("added", a.added)
                        .put("UserNbr", a.owner);
                rows.add(r);
            }
        }
        rows.sort((x, y) -> Integer.compare(x.seq, y.seq));
        return rows;
    }

    /** The albums a member likes, as tick rows (seq is the like's). */
    private List<Row> userLikeRows(String userNbr) throws JSONException {
        List<Row> rows = new ArrayList<Row>();
        for (Row like : albumLikes) {
            Album a = albums.get(like.album);
            if (like.user.equals(userNbr) && like.deletedTick == 0 && a.deletedTick == 0) {
                Row r = new Row();
                r.seq = like.seq;
                r.album = a.nbr;
                r.user = userNbr;
                r.row = new JSONObject().put("LikeSeq", like.seq).put("AlbumNbr", a.nbr).put("AlbumTick", a.tick)
                        .put("ShareImageUrl", albumJson(a).getString("ShareImageUrl")).put("added", a.added)
                        .put("UserNbr", a.owner).put("UserTick", users.get(a.owner).getLong("tick"));
                rows.add(r);
            }
        }
        return rows;
    }

    /** Public albums of the members this member follows. */
    private List<Row> followedAlbumRows(String user) throws JSONException {
        List<Row> rows = new ArrayList<Row>();
        for (Follow f : follows) {
            if (f.deletedTick == 0 && f.follower.equals(user)) {
                rows.addAll(userAlbumRows(f.followee));
            }
        }
        rows.sort((x, y) -> Integer.compare(x.seq, y.seq));
        return rows;
    }

    /**
     * Where the remote text input is: the page a computer opens and the WebSocket (started on the
     * first ask). The page's side: {"op":"open"} gets {"stat":0,"Code":..}; a phone's
     * {"op":"login","Code":..,"Text":b64} with that code gets {"stat":1,"sid":..} and the page gets
     * {"stat":1,"Text":b64}; the page's {"op":"text","Text":b64} reaches the phone as {"stat":2,"Text":b64}.
     */
    private JSONObject textInput() throws Exception {
        if (textSocket == null) {
            textSocket = new org.java_websocket.server.WebSocketServer(new InetSocketAddress("127.0.0.1", textSocketPort)) {
                @Override
                public void onOpen(org.java_websocket.WebSocket conn, org.java_websocket.handshake.ClientHandshake handshake) {
                }

                @Override
                public void onClose(org.java_websocket.WebSocket conn, int code, String reason, boolean remote) {
                    synchronized (BackendServer.this) {
                        org.java_websocket.WebSocket other = textPairs.remove(conn);
                        if (other != null) {
                            textPairs.remove(other);
                        }
                        textPages.values().remove(conn);
                    }
                }

                @Override
                public void onMessage(org.java_websocket.WebSocket conn, String message) {
                    try {
                        textSocketMessage(conn, new JSONObject(message));
                    } catch (JSONException e) {
                        conn.close();
                    }
                }

                @Override
                public void onError(org.java_websocket.WebSocket conn, Exception ex) {
                    ex.printStackTrace();
                }

                @Override
                public void onStart() {
                }
            };
            textSocket.setReuseAddr(true);
            textSocket.start();
            // the computer's page: shows the code, sends what is typed
            putPage("textinput.html", "<html><body><p id=\"code\"></p><textarea id=\"t\"></textarea><script>"
                    + "var ws=new WebSocket('ws://'+location.hostname+':" + textSocketPort + "');"
                    + "ws.onopen=function(){ws.send('{\"op\":\"open\"}');};"
                    + "ws.onmessage=function(e){var m=JSON.parse(e.data);"
                    + "if(m.stat==0){document.getElementById('code').textContent=m.Code;}"
                    + "if(m.stat==1){document.getElementById('t').value=atob(m.Text);}};"
                    + "document.getElementById('t').oninput=function(){"
                    + "ws.send(JSON.stringify({op:'text',Text:btoa(document.getElementById('t').value)}));};"
                    + "</script></body></html>");
        }
        return ok().put("TextUrl", "http://127.0.0.1/pages/textinput.html").put("TextWebSocket", "127.0.0.1:" + textSocketPort)
                .put("UrlFilter", "http://127.0.0.1/");
    }

    private synchronized void textSocketMessage(org.java_websocket.WebSocket conn, JSONObject m) throws JSONException {
        String op = m.optString("op");
        if ("open".equals(op)) {
            String code = String.valueOf(1000 + random.nextInt(9000));
            textPages.put(code, conn);
            conn.send(new JSONObject().put("stat", 0).put("Code", code).toString());
        } else if ("login".equals(op)) {
            org.java_websocket.WebSocket page = textPages.remove(m.optString("Code"));
            if (page == null) {
                conn.close();
                return;
            }
            textPairs.put(conn, page);
            textPairs.put(page, conn);
            conn.send(new JSONObject().put("stat", 1).put("sid", UUID.randomUUID().toString()).toString());
            page.send(new JSONObject().put("stat", 1).put("Text", m.optString("Text")).toString());
        } else if ("text".equals(op) && textPairs.containsKey(conn)) {
            textPairs.get(conn).send(new JSONObject().put("stat", 2).put("Text", m.optString("Text")).toString());
        }
    }

    // maker endpoints

    /** Magazine details by MagSeq: name, default titles, total size and pages (Rows, JSON text). */
    private final Map<String, JSONObject> magDetails = new HashMap<String, JSONObject>();
    private boolean makerReady;

    /**
     * On first use: the shop's magazines, scenes and fonts, their art as plain PNGs under
     * files/tpl (a colour per template; fronts are frames, clear inside) and the fonts as copies of
     * this machine's DejaVu fonts under files/font.
     */
    private void makerSetUp() throws Exception {
        if (makerReady) {
            return;
        }
        makerReady = true;
        Plugin mags = makerPlugin("wftpl/magList", "MagSeq", "CategorySeq", "name", "price", "imgCover", "byIndex",
                "DetailTick", "FixYn");
        Plugin scenes = makerPlugin("wftpl/sceneList", "SceneSeq", "CategorySeq", "name", "desc", "price", "img",
                "img_front", "img_bg", "added", "fsize", "CoverYn", "position");
        Plugin fonts = makerPlugin("wonderfie/fontList", "seq", "name", "icon", "file", "fsize", "byIndex");
        String[][] magazines = {{"11", "City", "3949AB"}, {"12", "Party", "D81B60"}};
        for (String[] m : magazines) {
            String cover = makerArt("mag" + m[0] + "_cover", m[2], false);
            JSONArray rows = new JSONArray();
            String[][] pages = {{"1", "[{\"w\":560,\"h\":700,\"l\":40,\"t\":40}]"},
                    {"0", "[{\"w\":560,\"h\":420,\"l\":40,\"t\":40},{\"w\":560,\"h\":420,\"l\":40,\"t\":500}]"}};
            for (int i = 0; i < pages.length; i++) {
                String name = "mag" + m[0] + "_p" + i;
                rows.put(new JSONObject().put("CoverYn", Integer.parseInt(pages[i][0]))
                        .put("img_s", makerArt(name + "_s", m[2], false)).put("img_bg", makerArt(name + "_bg", "FAFAFA", false))
                        .put("img_front", makerArt(name + "_front", m[2], true)).put("position", pages[i][1])
                        .put("texts", "[]").put("layers", "[]"));
            }
            mags.rows.put(Integer.parseInt(m[0]), new JSONArray().put(Integer.parseInt(m[0])).put(1).put(m[1]).put("0")
                    .put(cover).put(Integer.parseInt(m[0])).put(1).put(0));
            magDetails.put(m[0], new JSONObject().put("CategorySeq", 1).put("name", m[1]).put("price", "0")
                    .put("DetailTick", 1).put("detail", m[1]).put("DefaultTitles", new JSONArray().put("My " + m[1]).toString())
                    .put("ShareMsgs", "[]").put("fsize", 6 * 200).put("FixYn", 0).put("Rows", rows.toString()));
        }
        String[][] sceneList = {{"21", "Beach", "FFB300"}, {"22", "Forest", "43A047"}};
        for (String[] sc : sceneList) {
            scenes.rows.put(Integer.parseInt(sc[0]), new JSONArray().put(Integer.parseInt(sc[0])).put(1).put(sc[1])
                    .put(sc[1]).put("0").put(makerArt("scene" + sc[0] + "_s", sc[2], false))
                    .put(makerArt("scene" + sc[0] + "_front", sc[2], true)).put(makerArt("scene" + sc[0] + "_bg", sc[2], false))
                    .put("2026-01-01").put(400).put(0).put("[{\"w\":440,\"h\":560,\"l\":100,\"t\":200}]"));
        }
        String[][] fontList = {{"31", "Bold", "DejaVuSans-Bold.ttf"}, {"32", "Condensed", "DejaVuSansCondensed.ttf"}};
        File fontDir = new File(files, "font");
        fontDir.mkdirs();
        for (String[] f : fontList) {
            File copy = new File(fontDir, f[1] + ".ttf");
            if (!copy.exists()) {
                Files.copy(new File("/usr/share/fonts/truetype/dejavu/" + f[2]).toPath(), copy.toPath());
            }
            fonts.rows.put(Integer.parseInt(f[0]), new JSONArray().put(Integer.parseInt(f[0])).put(f[1])
                    .put(makerArt("font" + f[0] + "_icon", "616161", false)).put(fileUrl("font", copy.getName()))
                    .put(copy.length()).put(Integer.parseInt(f[0])));
        }
    }

    private Plugin makerPlugin(String key, String... columns) {
        Plugin plugin = new Plugin();
        for (String c : columns) {
            plugin.columns.put(new JSONArray().put(c).put(c).put("varchar"));
        }
        plugins.put(key, plugin);
        return plugin;
    }

    /** A magazine's detail: the dictionary until the client has its version, then the record. */
    private JSONObject magDetail(String seq, String version) throws JSONException {
        String[] columns = {"CategorySeq", "name", "price", "DetailTick", "detail", "DefaultTitles", "ShareMsgs", "fsize",
                "FixYn", "Rows"};
        if (!"1".equals(version)) {
            JSONArray dict = new JSONArray();
            for (String c : columns) {
                dict.put(new JSONArray().put(c).put(c).put("varchar"));
            }
            return new JSONObject().put("RetCode", 2).put("Dict", new JSONObject().put("version", 1)
                    .put("columns", dict.toString()).put("isDetail", "1").put("loginRequired", "0")
                    .put("isIncrement", "0"));
        }
        JSONObject detail = magDetails.get(seq);
        if (detail == null) {
            return error("No such magazine");
        }
        JSONArray record = new JSONArray();
        for (String c : columns) {
            record.put(detail.get(c));
        }
        return ok().put("Tick", tick).put("Expire", String.valueOf(cacheExpireSeconds)).put("Key", Integer.parseInt(seq))
                .put("Data", record.toString());
    }

    /** Writes a 64x96 PNG in one colour (a frame of it, clear inside, for a front) and gives its URL. */
    private String makerArt(String name, String rgb, boolean frame) throws IOException {
        File dir = new File(files, "tpl");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        if (!file.exists()) {
            int w = 64;
            int h = 96;
            int c = Integer.parseInt(rgb, 16);
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0);
                for (int x = 0; x < w; x++) {
                    boolean paint = !frame || x < 4 || y < 4 || x >= w - 4 || y >= h - 4;
                    raw.write(c >> 16);
                    raw.write(c >> 8);
                    raw.write(c);
                    raw.write(paint ? 255 : 0);
                }
            }
            java.util.zip.Deflater deflater = new java.util.zip.Deflater();
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!deflater.finished()) {
                idat.write(buf, 0, deflater.deflate(buf));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            java.nio.ByteBuffer ihdr = java.nio.ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 6)
                    .put((byte) 0).put((byte) 0).put((byte) 0);
            pngChunk(out, "IHDR", ihdr.array());
            pngChunk(out, "IDAT", idat.toByteArray());
            pngChunk(out, "IEND", new byte[0]);
            Files.write(file.toPath(), out.toByteArray());
        }
        return fileUrl("tpl", file.getName());
    }

    private static void pngChunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /**
     * The star portrait pages: star/list.html (empty until then) lists the stars, each a link that
     * hands the app its detail (name, large picture, original page, cut-out PNG) through
     * JsInterface.gotoDetail; the pictures are plain PNGs under files/tpl and each original page is
     * star/<name>.html.
     */
    public synchronized void putStars(String... names) throws IOException, JSONException {
        StringBuilder list = new StringBuilder("<html><body><h1>Stars</h1>");
        for (String name : names) {
            JSONObject detail = new JSONObject().put("star_name", name)
                    .put("img-l", makerArt("star_" + name + "_l", "8D6E63", false))
                    .put("img-origin", "http://127.0.0.1/pages/star/" + name + ".html")
                    .put("png", makerArt("star_" + name, "5D4037", true));
            pages.put("star/" + name + ".html", "<html><body><h1>" + name + "</h1></body></html>");
            list.append("<p><a href=\"#\" onclick='JsInterface.gotoDetail(").append(JSONObject.quote(detail.toString()))
                    .append(")'>").append(name).append("</a></p>");
        }
        pages.put("star/list.html", list.append("</body></html>").toString());
    }
}
