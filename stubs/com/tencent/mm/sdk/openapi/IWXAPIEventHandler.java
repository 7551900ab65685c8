/* Stand-in for the WeChat SDK's answer handler; see WXAPIFactory. */
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {
    void onResp(SendAuth.Resp resp);
}
