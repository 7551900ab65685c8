/*
 * Stand-in for the Weibo SDK's single sign-on, which can't be had here. authorize() opens the Weibo
 * app (package com.sina.weibo) for a result, as the SDK does; authorizeCallBack() hands its answer
 * to the listener. On a device the person agrees in Weibo; here the answer is built with
 * signedIn(...). Besides the token it carries the profile the SDK's users/show call would give.
 */
package com.sina.weibo.sdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SsoHandler {
    public static final int REQUEST_SSO = 32973;
    public static final String ACTION_SSO = "com.sina.weibo.action.SSO";

    private final Activity activity;
    private final String appKey;
    private final String redirectUrl;
    private WeiboAuthListener listener;

    public SsoHandler(Activity activity, String appKey, String redirectUrl) {
        this.activity = activity;
        this.appKey = appKey;
        this.redirectUrl = redirectUrl;
    }

    public void authorize(WeiboAuthListener listener) {
        this.listener = listener;
        activity.startActivityForResult(new Intent(ACTION_SSO).setPackage("com.sina.weibo").putExtra("appKey", appKey)
                .putExtra("redirectUri", redirectUrl), REQUEST_SSO);
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_SSO || listener == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null
                && data.getExtras().containsKey("uid")) {
            listener.onComplete(data.getExtras());
        } else {
            listener.onCancel();
        }
    }

    /** The Weibo app's answer once the person agreed as this Weibo user. */
    public static Intent signedIn(String uid, String screenName, String gender, String avatarUrl) {
        Bundle values = new Bundle();
        values.putString("uid", uid);
        values.putString("access_token", "weibo-" + uid);
        values.putString("expires_in", "86400");
        values.putString("screen_name", screenName);
        values.putString("gender", gender);
        values.putString("avatar_hd", avatarUrl);
        return new Intent().putExtras(values);
    }
}
