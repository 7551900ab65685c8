/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), which can't be had here; see WXAPIFactory.
 * Its presence on the class path is what tells the app that WeChat is built in.
 */
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
    public String title;
    public String description;
    public byte[] thumbData;
    public Object mediaObject;

    public WXMediaMessage() {
    }

    public WXMediaMessage(Object mediaObject) {
        this.mediaObject = mediaObject;
    }
}
