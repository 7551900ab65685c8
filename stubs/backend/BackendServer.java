/*
 * Stand-in for the app's own backend (service.php behind a gateway), which can't be had here. It
 * answers what the app's http, intent, callback and cache classes send: gateway lookup, device
 * token and registration, signed requests with the RetCode envelope, version check, brand URLs,
 * accounts with kick-out of a replaced session, follows as tick lists, the plugin cache with its
 * dictionary and inform ticks, multipart uploads, plain (ranged) downloads and the usage log; the
 * member area (third-party and SMS-code accounts, profile, password, storage, user info, my-follow
 * pages, member counters, live records, storage orders) and each member's push messages. All
 * data is kept in memory, uploads in a folder. SMS codes are "sent" by keeping them: smsCode(mobile) reads the last one, as the phone's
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
            case "cache/inform":
                return inform(p.get("_lastTick"));
            // push message endpoints
            case "msg/msglist":
                return msgList(user, p.get("tick"));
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
        int albums = u == null ? 0 : u.optInt("albums");
        int likes = u == null ? 0 : u.optInt("likes");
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
}
