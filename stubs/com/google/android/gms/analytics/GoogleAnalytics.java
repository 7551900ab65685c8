/*
 * Stand-in for Google Analytics, a hosted service that can't be had here: it hands out trackers
 * and sends nothing. The app turns analytics on only when the real service class is present, which
 * it is not.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setLocalDispatchPeriod(int seconds) {
    }

    /**
     * Empty in this stub, while the library's sends the queued hits.
     */
    public void dispatchLocalHits() {
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
