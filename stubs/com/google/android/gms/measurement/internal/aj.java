/*
 * Stand-in for the entry point of Firebase Analytics, a hosted service that can't be had here; it
 * hands out an analytics object that sends nothing.
 */
package com.google.android.gms.measurement.internal;

import android.content.Context;

public final class aj {
    private static aj instance;

    public static synchronized aj a(Context context) {
        if (instance == null) {
            instance = new aj();
        }
        return instance;
    }

    /** The analytics object. */
    public com.google.firebase.a.a n() {
        return new com.google.firebase.a.a();
    }
}
