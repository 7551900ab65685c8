/*
 * Stand-in for the WeChat SDK, which can't be had here. sendReq() opens the WeChat app (package
 * com.tencent.mm) with the request, as the SDK does: a sign-in request for a result (request code
 * REQUEST_AUTH) when called from an activity, a share request as a plain start. On a device the
 * person agrees or sends in WeChat; here WeChat's answer to a sign-in is built with signedIn(...)
 * and read back with handleIntent().
 */
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public final class WXAPIFactory {
    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    public static final String ACTION_AUTH = "com.tencent.mm.action.SEND_AUTH";
    public static final String ACTION_SEND = "com.tencent.mm.action.SEND_MESSAGE";
    public static final int REQUEST_AUTH = 0x7778;

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            public boolean sendReq(BaseReq req) {
                Intent intent = new Intent().setPackage(WECHAT_PACKAGE).putExtra("appid", appId)
                        .putExtra("transaction", req.transaction);
                if (req instanceof SendAuth.Req) {
                    intent.setAction(ACTION_AUTH).putExtra("scope", ((SendAuth.Req) req).scope)
                            .putExtra("state", ((SendAuth.Req) req).state);
                    if (context instanceof Activity) {
                        ((Activity) context).startActivityForResult(intent, REQUEST_AUTH);
                        return true;
                    }
                } else {
                    SendMessageToWX.Req send = (SendMessageToWX.Req) req;
                    intent.setAction(ACTION_SEND).putExtra("scene", send.scene).putExtra("title", send.message.title)
                            .putExtra("description", send.message.description);
                    if (send.message.mediaObject instanceof WXWebpageObject) {
                        intent.putExtra("webpageUrl", ((WXWebpageObject) send.message.mediaObject).webpageUrl);
                    } else if (send.message.mediaObject instanceof WXImageObject) {
                        intent.putExtra("imagePath", ((WXImageObject) send.message.mediaObject).imagePath);
                    }
                    if (send.message.thumbData != null) {
                        intent.putExtra("thumbData", send.message.thumbData);
                    }
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra("_wxapi_errcode")) {
                    return false;
                }
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = intent.getIntExtra("_wxapi_errcode", -1);
                resp.code = intent.getStringExtra("_wxapi_code");
                resp.openId = intent.getStringExtra("_wxapi_openid");
                resp.nickname = intent.getStringExtra("_wxapi_nickname");
                resp.headImgUrl = intent.getStringExtra("_wxapi_headimgurl");
                resp.sex = intent.getIntExtra("_wxapi_sex", 0);
                handler.onResp(resp);
                return true;
            }
        };
    }

    /** WeChat's answer to a sign-in request once the person agreed as this WeChat user. */
    public static Intent signedIn(String openId, String nickname, String headImgUrl) {
        return new Intent().putExtra("_wxapi_errcode", 0).putExtra("_wxapi_code", "code-" + openId)
                .putExtra("_wxapi_openid", openId).putExtra("_wxapi_nickname", nickname)
                .putExtra("_wxapi_headimgurl", headImgUrl);
    }
}
