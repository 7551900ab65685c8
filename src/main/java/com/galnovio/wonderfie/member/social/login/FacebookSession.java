package com.galnovio.wonderfie.member.social.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.util.MessageHandler;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

/**
 * The screen's Facebook session: signs the person in through the Facebook SDK's login screen and
 * tells the listener the signed-in user (msg.obj = GraphUser); shares a photo (setAvatar) or a link
 * (handleBundle) by handing it to the Facebook app once signed in.
 */
public final class FacebookSession {
    /**
     * Shares are aimed straight at this package; when it is absent, startActivity throws and
     * publish only logs.
     */
    static final String FACEBOOK_APP = "com.facebook.katana";

    /** True while a signed-in Facebook user is being registered with the app's own server. */
    public static boolean loginInProgress = false;
    /** The user signed in last, while the SDK's session is open (the live broadcast's account). */
    public static GraphUser currentUser;

    private Activity activity;
    private MessageHandler listener;
    private GraphUser user;
    /**
     * At most one share is pending. setAvatar and handleBundle each clear the other, and publish
     * clears both.
     */
    private Bitmap pendingPhoto;
    private Bundle pendingFeed;
    private boolean paused;

    public FacebookSession(Activity activity, Bundle savedState) {
        this.activity = activity;
        // Restores the user kept by saveState. A malformed string leaves user null, so open() goes
        // through the login screen again.
        if (savedState != null && savedState.getString("facebook_user") != null) {
            try {
                user = GraphObject.Factory.create(new JSONObject(savedState.getString("facebook_user")), GraphUser.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setListener(MessageHandler listener) {
        this.listener = listener;
    }

    /** Opens the session: the listener hears of the user, after the login screen if needed. */
    public void open() {
        // A restored or earlier user is delivered without showing the login screen.
        if (user != null) {
            deliver();
        } else {
            login();
        }
    }

    private void login() {
        if (activity != null) {
            // After release() activity is null and no login starts.
            activity.startActivityForResult(LoginActivity.loginIntent(activity, ""), LoginActivity.REQUEST_CODE);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginActivity.REQUEST_CODE) {
            return;
        }
        // A cancel, or a result with no user, drops any pending share so it can't be posted after
        // some later sign-in.
        if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra(LoginActivity.EXTRA_USER) == null) {
            pendingPhoto = null;
            pendingFeed = null;
            return;
        }
        try {
            user = GraphObject.Factory.create(new JSONObject(data.getStringExtra(LoginActivity.EXTRA_USER)), GraphUser.class);
        } catch (Exception e) {
            e.printStackTrace();
            // On a parse failure the pending share is kept and the listener is not told.
            return;
        }
        // Set before the SDK session is opened from the same result.
        currentUser = user;
        Session.openFromResult(data);
        // A pending share is published in place of delivering: a sign-in started by a share does
        // not tell the listener.
        if (pendingPhoto != null || pendingFeed != null) {
            publish();
        } else {
            deliver();
        }
    }

    private void deliver() {
        if (listener != null) {
            Message msg = new Message();
            msg.obj = user;
            listener.handleMessage(msg);
        }
    }

    /** Shares the photo on Facebook (signing in first when needed). */
    public void setAvatar(Bitmap bitmap) {
        pendingPhoto = bitmap;
        pendingFeed = null;
        if (user == null) {
            login();
        } else {
            publish();
        }
    }

    /** Shares a link post (name, caption, description, picture, link) on Facebook. */
    public void handleBundle(Bundle bundle) {
        pendingFeed = bundle;
        pendingPhoto = null;
        if (user == null) {
            login();
        } else {
            publish();
        }
    }

    private void publish() {
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(FACEBOOK_APP);
        try {
            if (pendingPhoto != null) {
                // The same cache file is overwritten by every photo share.
                File file = new File(activity.getCacheDir(), "facebook_share.jpg");
                FileOutputStream out = new FileOutputStream(file);
                pendingPhoto.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            } else {
                intent.setType("text/plain");
                StringBuilder text = new StringBuilder();
                // Parts are joined in this order with blank ones skipped: name "A", empty caption,
                // link "L" gives "A\nL".
                for (String key : new String[] {"name", "caption", "description", "link"}) {
                    String part = pendingFeed.getString(key);
                    if (!TextUtils.isEmpty(part)) {
                        text.append(text.length() > 0 ? "\n" : "").append(part);
                    }
                }
                intent.putExtra(Intent.EXTRA_SUBJECT, pendingFeed.getString("name"));
                intent.putExtra(Intent.EXTRA_TEXT, text.toString());
                // Every key of the bundle also goes along as an extra, picture included.
                intent.putExtras(pendingFeed);
            }
            activity.startActivity(intent);
        } catch (Exception e) {
            // A failed share is only logged; the caller hears nothing.
            Log.warn(getClass(), "facebook share failed: " + e);
        } finally {
            // Cleared on every path, so one share never goes out twice.
            pendingPhoto = null;
            pendingFeed = null;
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    /**
     * Only the user survives recreation; a pending share does not.
     */
    public void saveState(Bundle outState) {
        if (user != null) {
            outState.putString("facebook_user", user.getInnerJSONObject().toString());
        }
    }

    /**
     * After this, login() does nothing and the listener is never called.
     */
    public void release() {
        activity = null;
        listener = null;
    }

    /**
     * Clears only this object's user; currentUser and the SDK session stay.
     */
    public void logout() {
        user = null;
    }
}
