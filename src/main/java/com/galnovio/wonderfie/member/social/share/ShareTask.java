package com.galnovio.wonderfie.member.social.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.util.SystemUtils;

import java.io.File;

/**
 * Posts a photo with a text to Twitter through the Twitter app, which holds the user's account.
 */
public final class ShareTask {
    private static final String TWITTER = "com.twitter.android";
    /**
     * Set by authorize; until then share always fails.
     */
    private Activity activity;

    /** The Twitter app signs the user in itself, so onAuthorized is told at once. */
    public void authorize(Activity activity, MessageHandler onAuthorized) {
        this.activity = activity;
        if (onAuthorized != null) {
            onAuthorized.handleMessage(null);
        }
    }

    /** Hands the photo and text to the Twitter app; fail is told when it is not installed. */
    public void share(String text, String imagePath, MessageHandler ok, MessageHandler fail) {
        // Also fails when authorize was never called, because activity is still null.
        if (activity == null || !SystemUtils.isPackageInstalled(activity, TWITTER)) {
            if (fail != null) {
                fail.handleMessage(null);
            }
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.setPackage(TWITTER);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // imagePath must not be null; new File with a null path throws.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        // ok is told as soon as the intent is sent, not when the post is made.
        if (ok != null) {
            ok.handleMessage(null);
        }
    }
}
