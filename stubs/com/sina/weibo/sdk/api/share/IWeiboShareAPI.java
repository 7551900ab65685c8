/* Stand-in for the Weibo SDK's share API; see WeiboShareSDK. */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;

public interface IWeiboShareAPI {
    boolean registerApp();

    /** Whether an installed Weibo app takes shares from other apps. */
    boolean isWeiboAppSupportAPI();

    boolean sendRequest(Activity activity, SendMessageToWeiboRequest request);
}
