package com.galnovio.wonderfie.view;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.galnovio.wonderfie.util.MessageHandler;

/**
 * The app's WebView: scripts and DOM storage on, page titles reported to a listener, and page
 * life-cycle events passed on to the page's scripts.
 */
public class HvWebView extends WebView {
    private MessageHandler titleListener;

    public HvWebView(Context context) {
        super(context);
        init();
    }

    public HvWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (titleListener != null) {
                    Message msg = new Message();
                    msg.obj = title;
                    titleListener.handleMessage(msg);
                }
            }
        });
    }

    /** msg.obj is the title of each page that loads. */
    public void setTitleListener(MessageHandler listener) {
        titleListener = listener;
    }

    /** Fires a DOM event of that name (e.g. onPause, onResume) on the page's window. */
    public void dispatchEvent(String name) {
        evaluateJavascript("window.dispatchEvent(new Event('" + name + "'));", null);
    }
}
