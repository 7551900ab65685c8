/*
 * Sends requests to the app's gateway service and works out that gateway's address. A shared
 * singleton keeps the gateway URL and a count of failed requests. Each public constructor asks the
 * singleton for the gateway URL and adds the standard parameters. The first execute then adds a
 * six-character checksum built from the stored token. Every execute raises the singleton's fail
 * count or resets it. resolveGateway reads the cached address, asks the domain server when the
 * address is empty, and asks again once five requests have failed.
 */
package com.galnovio.wonderfie.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.util.AppConfig;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.SystemUtils;
import com.galnovio.wonderfie.util.TokenStore;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiRequest extends HttpRequest {

    /**
     * Shared instance whose gatewayUrl and failCount every request reads and updates; requests
     * built by the public constructors keep none of that state themselves.
     */
    private static ApiRequest instance;

    private String gatewayUrl;
    private String operation;
    /**
     * Set once the "chk" parameter has been added, so a retry through execute(int) does not add it
     * a second time.
     */
    private boolean checked = false;
    private boolean useLogin = true;
    private boolean secure = false;
    /**
     * Counts failures since the last success; five or more makes the next resolveGateway refresh
     * the address.
     */
    private int failCount = 0;
    private Object lock;

    /**
     * Cached sequence value from AppConfig; it is read again until it is non-empty.
     */
    private static String seq = "";

    // constructor
    private ApiRequest(String gatewayUrl) {
        super(gatewayUrl);
        lock = new Object();
        // Starts from the address cached in preferences; resolveGateway only contacts the domain
        // server when this is empty or failures have built up.
        this.gatewayUrl = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE).getString("gateway", "");
        resolveGateway();
    }

    // constructor
    public ApiRequest(String functionName, String operation) throws URISyntaxException {
        // Calling getInstance here creates the singleton on first use, which may fetch the gateway
        // over the network, and appends the service path to the base URL.
        super(new URI(getInstance().getGatewayUrl()));
        lock = new Object();
        configure(functionName, operation);
    }

    public ApiRequest(String gatewayUrl, String functionName, String operation) throws URISyntaxException {
        // Uses the caller's URL as it is, without resolving the gateway, and always includes login
        // info.
        super(new URI(gatewayUrl));
        lock = new Object();
        this.useLogin = true;
        this.secure = false;
        configure(functionName, operation);
    }

    public ApiRequest(String functionName, String operation, boolean useLogin) throws URISyntaxException {
        super(new URI(getInstance().getGatewayUrl()));
        lock = new Object();
        // The flags must be set before configure, because configure reads useLogin to decide on
        // the "logininfo" parameter.
        this.useLogin = useLogin;
        configure(functionName, operation);
    }

    public ApiRequest(String functionName, String operation, boolean useLogin, boolean secure) throws URISyntaxException {
        super(new URI(getInstance().getGatewayUrl()));
        lock = new Object();
        this.useLogin = useLogin;
        this.secure = secure;
        configure(functionName, operation);
    }

    // static method
    private static void saveConfig(String gateway, String uploadServer, boolean useHttps) {
        SharedPreferences.Editor editor = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE).edit();
        editor.putString("gateway", gateway);
        editor.putString("UploadServer", uploadServer);
        editor.putBoolean("httpsOn", useHttps);
        // commit writes to storage synchronously, so the new gateway is stored before
        // refreshGateway returns.
        editor.commit();
    }

    /**
     * Synchronized, so two threads calling at once cannot build two singletons or two gateway
     * lookups.
     */
    public synchronized static ApiRequest getInstance() {
        if (instance == null) {
            instance = new ApiRequest("");
        }
        return instance;
    }

    // private method
    private void configure(String functionName, String operation) {
        // Names the request for statistics after the operation, or after the function when the
        // operation is empty.
        if (!TextUtils.isEmpty(operation))
            setStatName(operation);
        else
            setStatName(functionName);
        this.operation = operation;
        addParam("Fun", functionName);
        addParam("op", operation);
        addParam("devCode", SystemUtils.getDeviceId());
        addParam("SdkVer", WFApp.getInstance().getVersionCode() + "");
        addParam("AreaCode", WFApp.getInstance().getCountryCode());
        if (useLogin)
            addParam("logininfo", MemberManager.getInstance().getLoginInfo());
    }

    public static String getUploadServer() {
        return WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE).getString("UploadServer", "");
    }

    public static boolean isHttpsOn() {
        return WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE).getBoolean("httpsOn", false);
    }

    /**
     * For example, a sequence value of "abc" gives "service.php?seq=abc", which is appended to the
     * base gateway URL.
     */
    public static String getServicePath() {
        return "service.php?seq=" + getSeq();
    }

    private void increaseFailCount() {
        failCount++;
    }

    private boolean refreshGateway() {
        String domainUrl = null;
        // Chinese locales try the "DomainCN" URL first and fall back to the default "Domain" URL
        // when it is empty.
        if (SystemUtils.isChineseLocale())
            domainUrl = AppConfig.getInstance().getString("DomainCN", "url");
        if (TextUtils.isEmpty(domainUrl))
            domainUrl = AppConfig.getInstance().getString("Domain", "url");
        try {
            if (!TextUtils.isEmpty(domainUrl)) {
                HttpRequest request = new HttpRequest(domainUrl);
                request.addParam("devCode", SystemUtils.getDeviceId());
                request.addParam("op", "gateway");
                request.addParam("AreaCode", WFApp.getInstance().getCountryCode());
                request.addParam("seq", getSeq());
                request.addParam("SdkVer", WFApp.getInstance().getVersionCode() + "");
                // This checksum leaves out the token: it is the first six hex characters of the
                // MD5 of the device id plus the operation.
                request.addParam("chk", CommonUtils.md5Hex((SystemUtils.getDeviceId() + operation).getBytes()).substring(0, 6));
                request.doPost();
                if (!request.isFailed()) {
                    JSONObject jsonObject = new JSONObject(request.getResponseString());
                    // getString throws when "AppServer" is missing; the catch below then turns
                    // that into a false result.
                    gatewayUrl = jsonObject.getString("AppServer");
                    if (!TextUtils.isEmpty(gatewayUrl)) {
                        boolean useHttps = false;
                        if (jsonObject.has("HTTPS"))
                            useHttps = "on".equals(jsonObject.getString("HTTPS"));
                        if (useHttps)
                            gatewayUrl = "https://" + gatewayUrl + "/";
                        else
                            gatewayUrl = "http://" + gatewayUrl + "/";
                        String uploadServer = "";
                        if (jsonObject.has("UploadServer")) {
                            JSONArray uploadServerArray = jsonObject.getJSONArray("UploadServer");
                            uploadServer = uploadServerArray.toString();
                        }
                        saveConfig(gatewayUrl, uploadServer, useHttps);
                    }
                    // Any answer that was not a failure counts as success, even when AppServer was
                    // empty and no address was stored.
                    return true;
                }
                return false;
            } else {
                // Without a domain URL, the gateway, upload server and HTTPS flag come straight
                // from the app config.
                gatewayUrl = AppConfig.getInstance().getString("Domain", "gateway");
                if (!TextUtils.isEmpty(gatewayUrl)) {
                    String uploadServer = AppConfig.getInstance().getString("Domain", "uploadServer");
                    String useHttps = AppConfig.getInstance().getString("Domain", "httpsOn");
                    saveConfig(gatewayUrl, uploadServer, useHttps.equalsIgnoreCase("true"));
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static String getSeq() {
        if (TextUtils.isEmpty(seq)) {
            seq = AppConfig.getInstance().getString("Seq", "seq");
        }
        return seq;
    }

    // public method
    public final String getChecksum() {
        String token = TokenStore.getInstance().getToken("");
        String chk = CommonUtils.md5Hex((SystemUtils.getDeviceId() + token + operation).getBytes()).substring(0, 6);
        return chk;
    }

    public final String getCheckCode() {
        return getChecksum();
    }

    /** The device's token (salt) from registration, "" when the device could not register. */
    public final String getServerToken() {
        return TokenStore.getInstance().getToken("");
    }

    @Override
    protected final boolean execute(int retryCount) {
        boolean success = false;
        // With no network the request fails without raising the fail count, so being offline never
        // triggers a gateway refresh.
        if (!SystemUtils.isNetworkConnected()) {
            failed = true;
            return success;
        }

        if (!checked) {
            String accessToken = TokenStore.getInstance().getToken("");
            // With no registration token no checksum can be built, so the attempt is counted as a
            // gateway failure and the request is not sent.
            if (TextUtils.isEmpty(accessToken)) {
                ApiRequest.getInstance().increaseFailCount();
                failed = true;
                return success;
            }
            String chk = CommonUtils.md5Hex((SystemUtils.getDeviceId() + accessToken + operation).getBytes()).substring(0, 6);
            addParam("chk", chk);
            checked = true;
        }
        success = super.execute(retryCount);
        if (!success) {
            Log.warn(getClass(), "request failed,add count");
            getInstance().increaseFailCount();
        } else {
            Log.warn(getClass(), "request succes,reset count");
            // Any success clears the count, so only failures in a row can reach the refresh
            // threshold of five.
            getInstance().failCount = 0;
        }
        return success;
    }

    public final void clearGateway() {
        synchronized (lock) {
            // The next resolveGateway sees an empty address and asks the domain server again.
            gatewayUrl = "";
        }
    }

    public final String resolveGateway() {
        // The lock keeps concurrent callers from refreshing at the same time and from reading a
        // half-updated address.
        synchronized (lock) {
            Log.verbose(getClass(), "count:" + failCount);
            if (failCount >= 5) {
                // The count is reset only if the refresh worked; at a count of 5 with a failed
                // refresh it stays at 5, so the next call tries again.
                if (refreshGateway())
                    failCount = 0;
            } else if (TextUtils.isEmpty(gatewayUrl)) {
                refreshGateway();
            }
            return gatewayUrl;
        }
    }
    public final String getServerUrl() { return resolveGateway(); }

    public final String getGatewayUrl() {
        return resolveGateway() + getServicePath();
    }

    public final String getApiUrl() {
        return getGatewayUrl();
    }

    /**
     * Sends the request as a POST; the result reports success.
     */
    public final boolean execute() {
        return doPost();
    }

    public final boolean hasError() {
        return isFailed();
    }

    public final boolean isSuccessful() {
        return !isFailed();
    }

    /** Logs a request that got no usable answer; the fail count was already raised by execute. */
    public final void handleFailure() {
        Log.warn(getClass(), "request failed, status " + getStatusCode2());
    }
}
