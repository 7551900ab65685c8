/*
 * Stand-in for the QQ SDK (Tencent Open API), which can't be had here. login() and the share calls
 * open the QQ app (package com.tencent.mobileqq) for a result, as the SDK does; the QQ app then
 * answers, and onActivityResultData() hands that answer to the listener. On a device the person
 * signs in or sends the share in QQ; here the QQ app's answer is built with signedIn(...) or
 * shared(). The login answer carries the openid, token and the profile the SDK's getUserInfo call
 * would give.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public final class Tencent {
    public static final int REQUEST_LOGIN = 11101;
    public static final int REQUEST_QQ_SHARE = 10103;
    public static final int REQUEST_QZONE_SHARE = 10104;
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final String ACTION_LOGIN = "com.tencent.mobileqq.action.LOGIN";
    public static final String ACTION_SHARE_QQ = "com.tencent.mobileqq.action.SHARE_TO_QQ";
    public static final String ACTION_SHARE_QZONE = "com.tencent.mobileqq.action.SHARE_TO_QZONE";
    public static final String EXTRA_APP_ID = "app_id";
    public static final String EXTRA_RESPONSE = "key_response";

    /** Keys of the share bundle (QQShare / QzoneShare). */
    public static final String SHARE_TO_QQ_KEY_TYPE = "req_type";
    public static final String SHARE_TO_QQ_TITLE = "title";
    public static final String SHARE_TO_QQ_SUMMARY = "summary";
    public static final String SHARE_TO_QQ_TARGET_URL = "targetUrl";
    public static final String SHARE_TO_QQ_IMAGE_URL = "imageUrl";
    public static final String SHARE_TO_QQ_IMAGE_LOCAL_URL = "imageLocalUrl";
    public static final int SHARE_TO_QQ_TYPE_DEFAULT = 1;
    public static final int SHARE_TO_QQ_TYPE_IMAGE = 5;

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public String getAppId() {
        return appId;
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN).setPackage(QQ_PACKAGE).putExtra(EXTRA_APP_ID, appId)
                .putExtra("scope", scope), REQUEST_LOGIN);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        activity.startActivityForResult(new Intent(ACTION_SHARE_QQ).setPackage(QQ_PACKAGE).putExtra(EXTRA_APP_ID, appId)
                .putExtras(params), REQUEST_QQ_SHARE);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        activity.startActivityForResult(new Intent(ACTION_SHARE_QZONE).setPackage(QQ_PACKAGE)
                .putExtra(EXTRA_APP_ID, appId).putExtras(params), REQUEST_QZONE_SHARE);
    }

    /** Hands the QQ app's answer to a request of this SDK to the listener; false if it was not one. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN && requestCode != REQUEST_QQ_SHARE && requestCode != REQUEST_QZONE_SHARE) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK) {
            listener.onCancel();
        } else if (data == null || data.getStringExtra(EXTRA_RESPONSE) == null) {
            listener.onError(new UiError(-1, "no answer", null));
        } else {
            try {
                listener.onComplete(new JSONObject(data.getStringExtra(EXTRA_RESPONSE)));
            } catch (JSONException e) {
                listener.onError(new UiError(-2, e.getMessage(), null));
            }
        }
        return true;
    }

    /** The QQ app's answer to login once the person signed in as this QQ user. */
    public static Intent signedIn(String openId, String nickname, String gender, String figureUrl) {
        try {
            return new Intent().putExtra(EXTRA_RESPONSE, new JSONObject().put("ret", 0).put("openid", openId)
                    .put("access_token", "qq-" + openId).put("nickname", nickname).put("gender", gender)
                    .put("figureurl_qq_2", figureUrl).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The QQ app's answer once the share was sent. */
    public static Intent shared() {
        return new Intent().putExtra(EXTRA_RESPONSE, "{\"ret\":0}");
    }
}
