/*
 * Stand-in for Google Play services' availability helper (obfuscated name b, as the app calls
 * it): a() the helper, a(activity, code) the dialog telling the person to install or update Play
 * services.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class b {
    private static final b INSTANCE = new b();

    public static b a() {
        return INSTANCE;
    }

    public Dialog a(Activity activity, int code) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services is needed (" + code + ").")
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
