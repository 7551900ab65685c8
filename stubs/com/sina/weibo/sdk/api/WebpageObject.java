/* Stand-in for the Weibo SDK's web page object; see api.share.WeiboShareSDK. */
package com.sina.weibo.sdk.api;

public class WebpageObject extends BaseMediaObject {
    public String defaultText;
}
