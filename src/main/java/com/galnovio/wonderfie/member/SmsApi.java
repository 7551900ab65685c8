/*
 * Calls the server's sms module. Two methods request a verification code for a mobile number and
 * return the Result unchanged. Two more log in or register with a mobile number and a received
 * code. Those two store a successful response as system-type login data through
 * MemberManager.setLoginInfo, and setting the loggedIn flag is left to MemberManager.login. A
 * caught exception becomes ApiClient.errorResult().
 */
package com.galnovio.wonderfie.member;

import com.galnovio.wonderfie.http.ApiClient;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.intent.Result;

import org.json.JSONObject;

public final class SmsApi {

    public static Result requestRegisterCode(String mobile) {
        Result result;

        try {
            ApiRequest request = new ApiRequest("sms", "getRegisterCode");
            request.addParam("mobile", mobile);

            result = ApiClient.execute(request);
        } catch (Exception e) {
            e.printStackTrace();
            result = ApiClient.errorResult();
        }

        return result;
    }

    public static Result requestLoginCode(String mobile) {
        Result result;

        try {
            ApiRequest request = new ApiRequest("sms", "getLoginCode");
            request.addParam("mobile", mobile);

            result = ApiClient.execute(request);
        } catch (Exception e) {
            e.printStackTrace();
            result = ApiClient.errorResult();
        }

        return result;
    }

    /**
     * logininfo
     */
    public static Result loginWithSms(String mobile, String smscode) {
        Result result;
        try {
            ApiRequest request = new ApiRequest("sms", "login");
            request.addParam("mobile", mobile);
            request.addParam("smscode", smscode);

            result = ApiClient.execute(request);
            // This leaves loggedIn unchanged; the caller must still call MemberManager.login.
            saveLoginInfo(MemberManager.typeSystem, result);
        } catch (Exception e) {
            e.printStackTrace();
            result = ApiClient.errorResult();
        }

        return result;
    }

    /**
     * logininfo
     */
    public static Result registerWithSms(String registIdentity, String name, String smscode) {
        Result result;
        try {
            ApiRequest request = new ApiRequest("sms", "register");
            // registIdentity is sent under the mobile parameter name, the same key the code
            // requests use.
            request.addParam("mobile", registIdentity);
            request.addParam("smscode", smscode);
            request.addParam("name", name);

            result = ApiClient.execute(request);
            saveLoginInfo(MemberManager.typeSystem, result);
        } catch (Exception e) {
            e.printStackTrace();
            result = ApiClient.errorResult();
        }

        return result;
    }

    /**
     * logininfo
     */
    private static void saveLoginInfo(String loginType, Result loginResult) {
        // Errored results and null data leave the stored session unchanged. Otherwise the full
        // response JSON goes to setLoginInfo, which extracts logininfo and meminfo.
        if (!loginResult.hasError()) {
            JSONObject data = (JSONObject) loginResult.getData();
            if (data != null) {
                MemberManager.getInstance().setLoginInfo(loginType, data.toString());
            }
        }
    }
}
