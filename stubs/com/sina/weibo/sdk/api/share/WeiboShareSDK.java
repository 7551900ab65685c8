/*
 * Stand-in for the Sina Weibo share SDK, which can't be had here. The API hands a share request to
 * the Weibo app (package com.sina.weibo) as an intent, as the SDK does, when that app is installed;
 * on a device the person then posts it in Weibo.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.api.BaseMediaObject;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WebpageObject;

public final class WeiboShareSDK {
    public static final String WEIBO_PACKAGE = "com.sina.weibo";
    public static final String ACTION_SHARE = "com.sina.weibo.sdk.action.ACTION_WEIBO_ACTIVITY";

    private WeiboShareSDK() {
    }

    public static IWeiboShareAPI createWeiboAPI(final Context context, final String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean registerApp() {
                return true;
            }

            @Override
            public boolean isWeiboAppSupportAPI() {
                try {
                    context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            public boolean sendRequest(Activity activity, SendMessageToWeiboRequest request) {
                Intent intent = new Intent(ACTION_SHARE).setPackage(WEIBO_PACKAGE).putExtra("appKey", appKey)
                        .putExtra("transaction", request.transaction);
                BaseMediaObject media = request.message.mediaObject;
                intent.putExtra("identify", media.identify).putExtra("title", media.title)
                        .putExtra("description", media.description).putExtra("actionUrl", media.actionUrl)
                        .putExtra("thumbData", media.thumbData);
                if (media instanceof ImageObject) {
                    intent.putExtra("imageData", ((ImageObject) media).imageData);
                } else if (media instanceof WebpageObject) {
                    intent.putExtra("defaultText", ((WebpageObject) media).defaultText);
                }
                activity.startActivity(intent);
                return true;
            }
        };
    }
}
