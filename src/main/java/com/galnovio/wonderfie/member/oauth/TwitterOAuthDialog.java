/*
 * Runs a Twitter OAuth sign-in with twitter4j. loadAuthPage gets a request token on a background
 * thread and loads its authentication URL on the UI thread through handler. When the WebView
 * starts a URL carrying oauth_verifier, a background thread exchanges it for an access token. It
 * stores the token and secret in the private "data" preferences, then stops loading, dismisses the
 * dialog and calls the callback on the UI thread. The twitter and requestToken fields link the two
 * steps, so the exchange needs loadAuthPage to have succeeded first.
 */
package com.galnovio.wonderfie.member.oauth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.member.MemberConfig;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public final class TwitterOAuthDialog extends OAuthDialog {
    private RequestToken requestToken;
    private Twitter twitter;
    private Callback callback;
    /**
     * Bound to the looper of the constructing thread; its posts run UI work from the background
     * threads.
     */
    private Handler handler = new Handler();

    public TwitterOAuthDialog(Context context, Callback callback) {
        super(context);
        this.callback = callback;
    }

    @Override
    public final WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public final void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // Hides the spinner shown by onPageStarted for each non-verifier page.
                hideLoading();
            }

            @Override
            public final void onPageStarted(final WebView webView, String url, Bitmap bitmap) {
                if (url.indexOf("oauth_verifier=") != -1) {
                    // Splits the query after the first '?' on '&' and checks only the first two
                    // parameters. For "cb?oauth_token=t&oauth_verifier=v" the second yields "v";
                    // if neither matches, the verifier stays "".
                    String[] queryParams = url.split("\\?")[1].split("&");
                    String verifier = "";
                    if (queryParams[0].startsWith("oauth_verifier")) {
                        verifier = queryParams[0].split("=")[1];
                    } else if (queryParams[1].startsWith("oauth_verifier")) {
                        verifier = queryParams[1].split("=")[1];
                    }
                    final String oauth_verifier = verifier;
                    new Thread(new Runnable() {
                        @Override
                        public final void run() {
                            try {
                                // A network call, so it runs off the UI thread.
                                AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, oauth_verifier);
                                SharedPreferences.Editor editor = WFApp.getInstance().getSharedPreferences("data", Activity.MODE_PRIVATE).edit();
                                editor.putString("twitter_Token", accessToken.getToken());
                                editor.putString("twitter_TokenSecret", accessToken.getTokenSecret());
                                editor.commit();
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        webView.stopLoading();
                                        dismiss();
                                        callback.onComplete();
                                    }
                                });
                            } catch (TwitterException e) {
                                // On failure the exception is only printed: the dialog stays open
                                // and the callback is not called.
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } else {
                    // Shows the spinner for every page that does not carry the verifier.
                    showLoading();
                    super.onPageStarted(webView, url, bitmap);
                }
            }

            public final void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                sslErrorHandler.cancel();
            }

            @Override
            public final boolean shouldOverrideUrlLoading(WebView webView, String str) {
                webView.loadUrl(str);
                return true;
            }
        };
    }

    @Override
    public final void loadAuthPage() {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                twitter = new TwitterFactory().getInstance();
                // Consumer key and secret come from the static copies of MemberConfig values
                // below.
                twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
                try {
                    requestToken = twitter.getOAuthRequestToken();
                    // The authentication URL already has a query, so force_login is added with
                    // '&'.
                    final String authUrl = requestToken.getAuthenticationURL() + "&force_login=true";
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            getWebView().loadUrl(authUrl);
                        }
                    });
                } catch (TwitterException e) {
                    // If the request token fails, nothing is loaded and the web view stays blank.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Read once, when the class initializes.
     */
    private static final String CONSUMER_KEY = MemberConfig.twitterAppKey;
    private static final String CONSUMER_SECRET = MemberConfig.twitterAppSecret;
}
