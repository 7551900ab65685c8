/*
 * Stand-in for the Facebook SDK's login screen, which can't be had here. The app starts it for a
 * result; on a device the person signs in to Facebook there and it answers RESULT_OK with the
 * signed-in user. Here the person's answer is built with signedIn(...) and handed back as that
 * result. Its presence on the class path is what tells the app that Facebook login is built in.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started here, it shows nothing and sets no result, while the SDK's screen runs the sign-in and
 * answers with it.
 */
public class LoginActivity extends Activity {
    /** Request code the SDK starts its login screen with. */
    public static final int REQUEST_CODE = 64206;
    /** Extra of the result: the user as the Graph API's /me JSON. */
    public static final String EXTRA_USER = "com.facebook.user";
    /** Extra of the request: the app id from the app's config. */
    public static final String EXTRA_APP_ID = "com.facebook.app_id";
    /** Extras of the result: the access token and the permissions granted (Session opens from them). */
    public static final String EXTRA_TOKEN = "com.facebook.token";
    public static final String EXTRA_PERMISSIONS = "com.facebook.permissions";

    public static Intent loginIntent(Context context, String appId) {
        return new Intent(context, LoginActivity.class).putExtra(EXTRA_APP_ID, appId);
    }

    /** The answer of the login screen once the person signed in as this user. */
    public static Intent signedIn(String id, String name, String email, String gender, String birthday,
            String pictureUrl) {
        try {
            JSONObject me = new JSONObject().put("id", id).put("name", name).put("email", email)
                    .put("gender", gender).put("birthday", birthday)
                    .put("picture", new JSONObject().put("data", new JSONObject().put("url", pictureUrl)));
            return new Intent().putExtra(EXTRA_USER, me.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The answer once the person signed in as this user and granted these permissions to the token. */
    public static Intent signedIn(String id, String name, String token, String[] permissions) {
        return signedIn(id, name, "", "", "", "").putExtra(EXTRA_TOKEN, token).putExtra(EXTRA_PERMISSIONS, permissions);
    }
}
