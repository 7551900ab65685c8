/*
 * Turns ApiRequest responses into Result objects and builds message-only Results for failures
 * detected on the device. execute, request, call and send all delegate to parseResponse, which
 * posts the request and then branches on the response's RetCode field. The error helpers all
 * funnel into withMessage with a localized string. The success flag is set on every error path and
 * for codes 997 to 999, while the RetCode 1 path leaves it unset and carries the JSON as data.
 */
package com.galnovio.wonderfie.http;

import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.cache.CacheLoader;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfiebasic.R;

import org.json.JSONObject;

public final class ApiClient {

    public static Result unknownError() {
        return withMessage(WFApp.getInstance().getString(R.string.wf_basic_unknown_error));
    }

    public static Result errorResult() {
        return unknownError();
    }

    public static Result failure() {
        return unknownError();
    }

    public static Result networkError() {
        return withMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
    }

    public static Result execute(ApiRequest apiRequest) {
        return parseResponse(apiRequest);
    }

    public static Result request(ApiRequest apiRequest) {
        return parseResponse(apiRequest);
    }

    public static Result call(ApiRequest apiRequest) {
        return parseResponse(apiRequest);
    }

    public static Result send(ApiRequest apiRequest) {
        return parseResponse(apiRequest);
    }

    /**
     * A RetCode missing from the JSON defaults to 0 and so lands in the message branch; any code
     * other than 0, 1 and 997 to 999 returns the new Result unchanged.
     */
    public static Result parseResponse(ApiRequest apiRequest) {
        Result result = new Result();
        apiRequest.doPost();
        if (!apiRequest.isFailed()) {
            try {
                JSONObject jsonObject = apiRequest.getJsonResponse();
                final int ret = CommonUtils.optInt(jsonObject, "RetCode", 0);
                switch (ret) {
                    case 1:
                        result.setData(jsonObject);
                        // InformTick is read as an int and widened to long, then handed to a new
                        // CacheLoader on every RetCode 1 response.
                        long tick = CommonUtils.optInt(jsonObject, "InformTick", 0);
                        new CacheLoader().checkTick(tick);
                        break;
                    case 0:
                        result.setSuccess(true);
                        String msg = CommonUtils.optString(jsonObject, "Msg", "");
                        // When Msg is absent or empty, a generic server-error string is used, so
                        // this branch always leaves a message on the Result.
                        if (!TextUtils.isEmpty(msg)) {
                            result.setMessage(msg);
                        } else {
                            result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_server_error));
                        }
                        break;
                    case 997:
                    case 998:
                    case 999:
                        // Codes 997 to 999 carry no message; only the numeric code is stored, and
                        // 999 also opens the kickout dialog through the app instance.
                        result.setSuccess(true);
                        result.setCode(ret);
                        // kickout
                        if (ret == 999) {
                            WFApp.getInstance().showKickoutDialog();
                        }
                        break;
                }
            } catch (Exception exception) {
                // Any exception while reading the JSON, including one thrown by the cache tick
                // check, is turned into a server-error Result instead of propagating.
                exception.printStackTrace();
                result.setSuccess(true);
                result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_server_error));
            }
        } else {
            // A transport failure marks the Result finished and reports the network-error string,
            // distinct from the server-error string used for bad responses.
            result.markFinished();
            result.setSuccess(true);
            result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
        }
        return result;
    }

    /**
     * Only the success flag and message are set; data and code stay at whatever a new Result
     * holds.
     */
    public static Result withMessage(String message) {
        Result result = new Result();
        result.setSuccess(true);
        result.setMessage(message);
        return result;
    }
    public static Result errorResult(String message) { return withMessage(message); }
}
