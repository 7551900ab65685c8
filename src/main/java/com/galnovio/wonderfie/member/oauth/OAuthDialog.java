/*
 * Provides a translucent, title-less dialog holding an HvWebView for OAuth sign-in pages. onCreate
 * builds the layout and installs the client from createWebViewClient, then calls loadAuthPage.
 * Both are subclass hooks that by default return null or do nothing. showLoading, hideLoading and
 * destroyWebView manage a separate progress dialog and the teardown. The web view and progress
 * dialog exist only after onCreate, so getWebView, showLoading and hideLoading depend on it having
 * run.
 */
package com.galnovio.wonderfie.member.oauth;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.galnovio.wonderfie.view.HvWebView;

public class OAuthDialog extends Dialog {
    private RelativeLayout rootLayout;
    private RelativeLayout webContainer;
    private HvWebView webView;
    private ProgressDialog loadingDialog;

    public OAuthDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
    }

    /**
     * Default null leaves the WebView with no custom client.
     */
    public WebViewClient createWebViewClient() {
        return null;
    }

    /**
     * Exceptions are swallowed so dismiss() is always reached; before onCreate the null
     * loadingDialog fails inside the try.
     */
    protected final void destroyWebView() {
        try {
            loadingDialog.dismiss();
            if (webView != null) {
                webView.stopLoading();
                webView.destroy();
            }
        } catch (Exception e) {
            // Ignore exception
        }
        dismiss();
    }

    public final WebView getWebView() {
        return webView;
    }

    public final void hideLoading() {
        // Dismisses only if shown, so repeated calls are harmless.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadingDialog = new ProgressDialog(getContext());
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setMessage("Loading...");
        loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public final boolean onKey(DialogInterface dialog, int i, KeyEvent keyEvent) {
                destroyWebView();
                return false;
            }
        });
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
        rootLayout = new RelativeLayout(getContext());
        webContainer = new RelativeLayout(getContext());
        webView = new HvWebView(getContext());
        webView.setWebViewClient(createWebViewClient());
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setBackgroundColor(Color.TRANSPARENT);
        try {
            // The 10 dp inner margins are converted with the screen density; at density 2.0 each
            // is 20 px. On failure they stay 0.
            final float scale = getContext().getResources().getDisplayMetrics().density;
            webViewParams.leftMargin = ((int) (10.0f * scale));
            webViewParams.topMargin = ((int) (10.0f * scale));
            webViewParams.rightMargin = ((int) (10.0f * scale));
            webViewParams.bottomMargin = ((int) (scale * 10.0f));
        } catch (Exception e) {
            e.printStackTrace();
        }
        webContainer.setBackgroundColor(Color.parseColor("#88888888"));
        webContainer.addView(webView, webViewParams);
        webContainer.setGravity(Gravity.CENTER);
        // These outer margins are raw pixels, not density-scaled.
        containerParams.leftMargin = 10;
        containerParams.rightMargin = 10;
        containerParams.topMargin = 30;
        containerParams.bottomMargin = 10;
        rootLayout.addView(webContainer, containerParams);
        // Runs before the content is attached; the web view already exists, so subclasses can load
        // into it.
        loadAuthPage();
        addContentView(rootLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void loadAuthPage() {
    }

    public final void showLoading() {
        loadingDialog.show();
    }

    /**
     * Completion callback; TwitterOAuthDialog calls onComplete after storing tokens.
     */
    public interface Callback {
        public void onComplete();
    }
}
