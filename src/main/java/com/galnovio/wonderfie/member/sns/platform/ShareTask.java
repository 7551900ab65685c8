/*
 * Posts a tweet, optionally with an image, using the tokens that TwitterOAuthDialog stored in the
 * "data" preferences. authorize() makes sure a sign-in has happened. postStatus() then builds a
 * twitter4j client from the app keys and the stored tokens and reports through one of two
 * handlers.
 */
package com.galnovio.wonderfie.member.sns.platform;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.member.MemberConfig;
import com.galnovio.wonderfie.member.oauth.OAuthDialog;
import com.galnovio.wonderfie.member.oauth.TwitterOAuthDialog;
import com.galnovio.wonderfie.util.MessageHandler;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * Posts a tweet through twitter4j with the tokens TwitterOAuthDialog kept (prefs "data",
 * twitter_Token / twitter_TokenSecret); authorize() runs that sign-in first when there are none.
 */
public final class ShareTask {

    /**
     * Only the token is checked, not its secret. With a stored token the handler runs at once on
     * the caller's thread; otherwise it runs from the dialog's completion. Either way it receives
     * null.
     */
    public void authorize(Activity activity, final MessageHandler handler) {
        SharedPreferences prefs = WFApp.getInstance().getSharedPreferences("data", Activity.MODE_PRIVATE);
        if (!TextUtils.isEmpty(prefs.getString("twitter_Token", ""))) {
            handler.handleMessage(null);
            return;
        }
        new TwitterOAuthDialog(activity, new OAuthDialog.Callback() {
            @Override
            public void onComplete() {
                handler.handleMessage(null);
            }
        }).show();
    }

    /** Blocking: the status, with the image when imagePath names a file; then ok or fail runs. */
    public void postStatus(String status, String imagePath, MessageHandler ok, MessageHandler fail) {
        // A missing token or secret is read as an empty string.
        SharedPreferences prefs = WFApp.getInstance().getSharedPreferences("data", Activity.MODE_PRIVATE);
        try {
            Twitter twitter = new TwitterFactory().getInstance();
            twitter.setOAuthConsumer(MemberConfig.twitterAppKey, MemberConfig.twitterAppSecret);
            twitter.setOAuthAccessToken(new AccessToken(prefs.getString("twitter_Token", ""),
                    prefs.getString("twitter_TokenSecret", "")));
            StatusUpdate update = new StatusUpdate(status);
            // The image is attached only when the path names an existing regular file; a null
            // path, a missing file or a directory posts the text alone.
            if (imagePath != null && new File(imagePath).isFile()) {
                update.media(new File(imagePath));
            }
            // A network call, so this method is meant for a background thread.
            twitter.updateStatus(update);
            ok.handleMessage(null);
        } catch (Exception e) {
            e.printStackTrace();
            fail.handleMessage(null);
        }
    }
}
