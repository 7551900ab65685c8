/*
 * Stand-in for google-api-client-android's exception (Google sign-in): the person has to allow
 * the app first; getIntent() is the consent screen to start.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

import java.io.IOException;

public class UserRecoverableAuthIOException extends IOException {
    private final Intent intent;

    public UserRecoverableAuthIOException(Intent intent) {
        super("The account has to be picked or allowed first.");
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? new Intent("com.google.android.gms.auth.CONSENT") : intent;
    }
}
