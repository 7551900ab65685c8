/* Stand-in for the WeChat SDK's image message object; see WXAPIFactory. */
package com.tencent.mm.sdk.openapi;

public class WXImageObject {
    public String imagePath;

    public WXImageObject() {
    }

    public void setImagePath(String path) {
        imagePath = path;
    }
}
