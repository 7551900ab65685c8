package com.galnovio.wonderfie.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.galnovio.wonderfie.util.MessageHandler;

/**
 * The app's web view: JavaScript on, the page's title handed to a title listener (message obj),
 * and the screen's life events (onPause, onResume) fired at the page as DOM events of that name.
 */
public class HvWebView extends WebView {
	private MessageHandler titleListener;

	public HvWebView(Context context) {
		this(context, null);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public HvWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// Read once so the check and the call see the same listener, even if it is
				// replaced meanwhile.
				MessageHandler listener = titleListener;
				if (listener != null) {
					Message message = new Message();
					message.obj = title;
					listener.handleMessage(message);
				}
			}
		});
	}

	/** Told the page's title each time one arrives; null for none. */
	public void setTitleListener(MessageHandler listener) {
		titleListener = listener;
	}

	/** Fires a DOM event of this name at the page's document. */
	public void dispatchEvent(String event) {
		// The callback is null, so whatever the script returns is dropped. The page learns of the
		// event only through its own listeners.
		evaluateJavascript("document.dispatchEvent(new Event('" + event + "'));", null);
	}
}
