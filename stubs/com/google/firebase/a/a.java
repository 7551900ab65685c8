/*
 * Stand-in for Firebase Analytics (see aj): screens and events are accepted and not sent.
 */
package com.google.firebase.a;

import android.app.Activity;
import android.os.Bundle;

public final class a {

    /** Records the current screen. */
    public void a(Activity activity, String screenName) {
    }

    /** Logs an event. */
    public void a(String name, Bundle params) {
    }
}
