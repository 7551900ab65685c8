/*
 * Sends upload requests to whichever upload server has the best recorded speed on the current
 * Wi-Fi network. A private, lazily created singleton holds the SharedPreferences store and the
 * cached server list. Each public instance asks it for a host in its constructor and builds an
 * ApiRequest to that host. After execute, the measured speed or a failure count is written back
 * under a key made of the SSID and the server. Stored values use -999 for no record and -1 for a
 * server marked unreachable.
 */
package com.galnovio.wonderfie.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.runtime.NetworkMonitor;
import com.galnovio.wonderfiebasic.R;

import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONException;

public final class UploadRequest {

    /**
     * Shared holder of the speed store and server list, created on first use and never replaced
     * afterwards.
     */
    private static UploadRequest instance;

    private SharedPreferences speedPrefs;
    private ApiRequest request;
    private String bestHost;
    /**
     * Filled by the first pick that finds a parsable list; while it stays null, each pick asks the
     * gateway again.
     */
    private JSONArray servers;

    // constructor
    private UploadRequest() {
        speedPrefs = WFApp.getInstance().getSharedPreferences("uploadSpeed", Context.MODE_PRIVATE);
    }

    public UploadRequest(String functionName, String operation) {
        bestHost = getInstance().pickBestServer();

        // If no host was chosen or the URL is rejected, request stays null; addParam and addFile
        // then do nothing, and execute returns a server-error message.
        if (!TextUtils.isEmpty(bestHost)) {
            try {
                String url;
                // make sure the gateway singleton is initialized
                ApiRequest.getInstance();
                // The scheme follows the gateway's HTTPS setting, while the path is the gateway's
                // service path placed on the chosen upload host.
                if (ApiRequest.isHttpsOn()) {
                    url = "https://" + bestHost + "/" + ApiRequest.getServicePath();
                } else {
                    url = "http://" + bestHost + "/" + ApiRequest.getServicePath();
                }
                request = new ApiRequest(url, functionName, operation);
            } catch (URISyntaxException exception) {
                exception.printStackTrace();
            }
        }
    }

    private static String speedKey(String server) {
        // Keys include the Wi-Fi SSID, so speeds measured on one network do not steer picks on
        // another; the fail counter reuses the key with a "_failcount" suffix.
        return NetworkMonitor.getInstance().getWifiSsid() + "_" + server;
    }

    // static method
    private static UploadRequest getInstance() {
        if (instance == null)
            instance = new UploadRequest();
        return instance;
    }

    // private method
    private String pickBestServer() {
        String bestServer = "";
        // get cached upload servers
        if (servers == null) {
            ApiRequest.getInstance();
            String upload = ApiRequest.getUploadServer();
            // An empty upload list makes the gateway be cleared and resolved again, and the list
            // is reread only if that resolution returned a non-empty value.
            if (TextUtils.isEmpty(upload)) {
                ApiRequest.getInstance().clearGateway();
                if (!TextUtils.isEmpty(ApiRequest.getInstance().resolveGateway())) {
                    ApiRequest.getInstance();
                    upload = ApiRequest.getUploadServer();
                }
            }
            if (!TextUtils.isEmpty(upload)) {
                try {
                    servers = new JSONArray(upload);
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }

        }
        if (servers != null) {
            Log.verbose(getClass(), servers.toString());
            boolean allFailed = true;
            int bestSpeed = -999;
            for (int i = 0, len = servers.length(); i < len; i++) {
                try {
                    String server = servers.getString(i);
                    int temp = speedPrefs.getInt(speedKey(server), -999);
                    // a server without a recorded speed is picked so that its speed gets measured
                    if (temp == -999) {
                        allFailed = false;
                        bestServer = server;
                        break;
                    }
                    // A server marked -1 is still a candidate, but allFailed stays true only when
                    // every server is marked -1.
                    if (temp != -1) {
                        allFailed = false;
                    }
                    // For example, speeds 120, -1 and 300 pick the third server; with two servers
                    // both at -1, bestSpeed starts at -999, so the first one is picked.
                    if (bestSpeed < temp) {
                        bestSpeed = temp;
                        bestServer = server;
                    }
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }
            // When every server is marked unreachable, their speed records are removed so the next
            // pick treats them as unmeasured; the fail counters are left as they are. An empty
            // server list also ends here and returns an empty host.
            if (allFailed) {
                for (int i = 0, len = servers.length(); i < len; i++) {
                    try {
                        speedPrefs.edit().remove(speedKey(servers.getString(i))).commit();
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }
                }
            }
        }
        return bestServer;
    }

    // public method
    public final Result execute() {
        Result result;
        if (request == null) {
            result = ApiClient.withMessage(WFApp.getInstance().getString(R.string.wf_basic_server_error));
        } else {
            result = ApiClient.parseResponse(request);
            int speed = request.getSpeed();

            String key = speedKey(bestHost);
            UploadRequest uploadRequest = UploadRequest.getInstance();
            SharedPreferences speedPrefs = uploadRequest.speedPrefs;
            // Reads from the singleton's store, because the public constructor never sets this
            // instance's own speedPrefs field.
            int temp = speedPrefs.getInt(key, -999);
            Log.verbose(getClass(), bestHost + "-speed:" + speed);
            Log.verbose(getClass(), "temp:" + temp);
            SharedPreferences.Editor editor = speedPrefs.edit();
            // A first measurement is stored as is, whatever the outcome.
            if (temp == -999) {
                editor.putInt(key, speed);
            } else {
                // A Result with the success flag unset, as the RetCode 1 path of parseResponse
                // leaves it, is treated as a good upload. The speed is averaged with the old value
                // (old 200 and new 100 store 150) or replaces a -1 mark, and the fail counter
                // resets.
                if (!result.isSuccess()) {
                    if (temp == -1) {  // if last time is error, then record this time
                        editor.putInt(key, speed);
                    } else {
                        editor.putInt(key, (speed + temp) / 2);
                    }
                    editor.putInt(key + "_failcount", 0);
                } else {
                    // A Result with the success flag set counts as a failure: the stored counter
                    // steps 0, 1, 2, and the next failure after 2 writes -1 and resets it to 0.
                    int count = speedPrefs.getInt(key + "_failcount", 0);
                    Log.verbose(getClass(), "count:" + count);
                    // after 3 failures in a row the server is marked as unreachable
                    if (count == 2) {
                        editor.putInt(key, -1);
                        editor.putInt(key + "_failcount", 0);
                    } else {
                        count++;
                        editor.putInt(key + "_failcount", count);
                    }
                }
            }
            // All edits are written synchronously with commit before the result is returned.
            editor.commit();
        }
        return result;
    }

    public final void addParam(String key, String paramValue) {
        if (request != null) {
            request.addParam(key, paramValue);
        }
    }

    public final void addFile(String key, String value) {
        if (request != null) {
            request.addFile(key, value);
        }
    }
}
