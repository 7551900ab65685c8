/*
 * Stand-in for Google Play services' Google+ sign-in, which can't be had here. signInIntent()
 * opens the account picker of Google Play services; on a device the person picks an account and it
 * answers RESULT_OK with the account's profile. Here the answer is built with signedIn(...). Its
 * presence on the class path is what tells the app that Google+ login is built in.
 */
package com.google.android.gms.plus;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public final class Plus {
    public static final int REQUEST_SIGN_IN = 9001;
    public static final String ACTION_SIGN_IN = "com.google.android.gms.plus.action.SIGN_IN";
    public static final String EXTRA_PERSON = "com.google.android.gms.plus.person";

    private static JSONObject current;

    private Plus() {
    }

    public static Intent signInIntent() {
        return new Intent(ACTION_SIGN_IN).setPackage("com.google.android.gms");
    }

    /** The answer of the account picker once the person picked this account. */
    public static Intent signedIn(String id, String displayName, String email, String gender, String birthday,
            String imageUrl) {
        try {
            current = new JSONObject().put("id", id).put("displayName", displayName)
                    .put("email", email).put("gender", gender).put("birthday", birthday).put("imageUrl", imageUrl);
            return new Intent().putExtra(EXTRA_PERSON, current.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The account Google Play services holds as signed in: the last one picked (its answer built
     * with signedIn), as Play services remembers it for the app's later connections; null before.
     */
    public static JSONObject getCurrentPerson() {
        return current;
    }

    /** The signed-in person, or null when the picker was cancelled. */
    public static JSONObject getPerson(int resultCode, Intent data) {
        if (resultCode != android.app.Activity.RESULT_OK || data == null || data.getStringExtra(EXTRA_PERSON) == null) {
            return null;
        }
        try {
            return new JSONObject(data.getStringExtra(EXTRA_PERSON));
        } catch (JSONException e) {
            return null;
        }
    }
}
