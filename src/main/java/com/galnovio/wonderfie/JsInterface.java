/*
 * Holds the WebView and the BaseActivity that go with a JavaScript bridge. Both are set and read
 * through plain accessors, and each stays null until its setter is called.
 */
package com.galnovio.wonderfie;

import android.webkit.WebView;

import com.galnovio.wonderfie.gui.BaseActivity;

/**
 * @Description JS Interface
 */
public class JsInterface {

    private WebView webview;

    private BaseActivity activity;

    public BaseActivity getActivity() {
        return activity;
    }

    public WebView getWebview() {
        return webview;
    }

    public void setActivity(BaseActivity activity) {
        this.activity = activity;
    }

    public void setWebview(WebView webview) {
        this.webview = webview;
    }
}
