/* Stand-in for the WeChat SDK's sign-in request and answer; see WXAPIFactory. */
package com.tencent.mm.sdk.openapi;

public final class SendAuth {
    private SendAuth() {
    }

    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }

    /**
     * WeChat's answer: errCode 0 when the person agreed. Besides the code, the stand-in carries the
     * profile that the app would otherwise fetch with the code from WeChat's web API.
     */
    public static class Resp {
        public int errCode;
        public String code;
        public String openId;
        public String nickname;
        public String headImgUrl;
        public int sex;
    }
}
