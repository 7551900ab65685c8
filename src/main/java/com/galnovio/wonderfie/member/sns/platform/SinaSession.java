package com.galnovio.wonderfie.member.sns.platform;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.member.MemberConfig;
import com.galnovio.wonderfie.util.MessageHandler;
import com.sina.weibo.sdk.auth.SsoHandler;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

/**
 * Weibo authorisation for sharing: a token kept from an earlier sign-on is used at once, otherwise
 * the Weibo app's single sign-on runs and its token is kept (prefs "data", sina_Token) before the
 * handler runs (msg.obj = the sign-on values, or null with a kept token).
 */
public final class SinaSession {
    /**
     * Kept so onActivityResult can hand the sign-on result back. It is null until the first
     * sign-on, and results before then are ignored.
     */
    private SsoHandler ssoHandler;

    public void authorize(Activity activity, final MessageHandler handler) {
        final SharedPreferences prefs = WFApp.getInstance().getSharedPreferences("data", Activity.MODE_PRIVATE);
        // Only the token is checked; sina_Uid may be absent.
        if (!TextUtils.isEmpty(prefs.getString("sina_Token", ""))) {
            handler.handleMessage(null);
            return;
        }
        ssoHandler = new SsoHandler(activity, MemberConfig.sinaAppKey, MemberConfig.sinaAppUrl);
        ssoHandler.authorize(new WeiboAuthListener() {
            @Override
            public void onComplete(Bundle values) {
                // commit() writes synchronously before the handler runs, so the next authorize
                // finds the token and skips the sign-on.
                prefs.edit().putString("sina_Token", values.getString("access_token"))
                        .putString("sina_Uid", values.getString("uid")).commit();
                Message msg = new Message();
                msg.obj = values;
                handler.handleMessage(msg);
            }

            // On cancel the handler never runs.
            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * The host activity must forward its results, or the SSO listener is never called.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }
}
