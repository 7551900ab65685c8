/* Stand-in for the Weibo SDK's single-object message; see api.share.WeiboShareSDK. */
package com.sina.weibo.sdk.api;

public class WeiboMessage {
    public BaseMediaObject mediaObject;
}
