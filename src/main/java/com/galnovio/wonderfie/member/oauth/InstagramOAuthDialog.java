/*
 * Runs an Instagram sign-in in a web dialog using the token response type. loadAuthPage builds the
 * authorize URL from MemberConfig. The client watches each page start. When a URL carries
 * access_token, it stores the token under "Instagram_Token" in the private "data" preferences,
 * stops loading, dismisses the dialog and calls the listener with a null message.
 */
package com.galnovio.wonderfie.member.oauth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.member.MemberConfig;
import com.galnovio.wonderfie.util.MessageHandler;

public final class InstagramOAuthDialog extends OAuthDialog {
    private Activity activity;
    private MessageHandler listener;

    public InstagramOAuthDialog(Context context, MessageHandler listener) {
        super(context);
        // The context must be an Activity, or this cast throws ClassCastException.
        this.activity = (Activity) context;
        this.listener = listener;
    }

    @Override
    public final WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public final void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
            }

            @Override
            public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                // The access token arrives in the URL fragment, so only the part before it is logged
                Log.verbose(this.getClass(), "instagram url:" + url.split("#")[0]);
                if (url.contains("access_token")) {
                    String token = url.split("#")[1].split("=")[1];
                    Log.verbose(this.getClass(), "instagram token received");
                    WFApp wfApp = WFApp.getInstance();
                    SharedPreferences.Editor editor = wfApp.getSharedPreferences("data", Activity.MODE_PRIVATE).edit();
                    editor.putString("Instagram_Token", token);
                    // commit() writes synchronously, so the token is stored before the listener
                    // runs.
                    editor.commit();
                    webView.stopLoading();
                    dismiss();
                    if (listener != null) {
                        listener.handleMessage(null);
                    }
                    // Returning early skips the default handling for the redirect page.
                    return;
                }
                super.onPageStarted(webView, url, bitmap);
            }

            public final void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // On a certificate error the page load is cancelled.
                sslErrorHandler.cancel();
            }

            @Override
            public final boolean shouldOverrideUrlLoading(WebView webView, String str) {
                // Every link is loaded in this same WebView so each redirect passes through
                // onPageStarted.
                webView.loadUrl(str);
                return true;
            }
        };
    }

    @Override
    public final void loadAuthPage() {
        String url = "https://instagram.com/oauth/authorize/?client_id=" + MemberConfig.instagramAppKey + "&redirect_uri=";
        url = url + MemberConfig.instagramAppUrl + "&response_type=token";
        this.getWebView().loadUrl(url);
    }
}
