/*
 * Sends screen views and events to Google Analytics and to a Firebase recorder, each only if the
 * shared instance's constructor found its classes and set it up. Every Google Analytics hit is
 * followed by dispatchLocalHits, so hits go out as they are sent. For Firebase, the action and a
 * Bundle built from the other event fields are passed on.
 */
package com.galnovio.wonderfie.runtime;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.measurement.internal.aj;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.util.AppConfig;
import com.galnovio.wonderfie.util.CommonUtils;

public final class Analytics {
    private static Analytics instance;

    /**
     * Null when Google Analytics is missing or AppConfig has no configResId; tracking then skips
     * it.
     */
    private Tracker tracker;

    /**
     * Null when the measurement service class is missing.
     */
    private com.google.firebase.a.a firebaseAnalytics;

    /**
     * Each service is set up only if its classes are on the classpath. A local dispatch period of
     * 0 turns off automatic dispatch, so each hit is dispatched right after it is sent. If neither
     * service is set up, tracking calls do nothing.
     */
    private Analytics() {
        // set google analytics
        if (CommonUtils.isClassAvailable("com.google.android.gms.analytics.AnalyticsService")) {
            // The tracker is built from this configured id; an empty value leaves Google Analytics
            // off.
            String configResId = AppConfig.getInstance().getString("GA", "configResId");
            if (!TextUtils.isEmpty(configResId)) {
                GoogleAnalytics ga = GoogleAnalytics.getInstance(WFApp.getInstance());
                ga.setLocalDispatchPeriod(0);
                ga.dispatchLocalHits();
                tracker = ga.newTracker(configResId);
                tracker.setAppVersion(WFApp.getInstance().getAppVersion());
            }
        }

        // set firebase analytics
        if (CommonUtils.isClassAvailable("com.google.android.gms.measurement.AppMeasurementService")) {
            firebaseAnalytics = aj.a(WFApp.getInstance()).n();
        }
    }

    public static Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    /**
     * Resolves category and action from string resources; the label is passed as given.
     */
    public final void trackEventFromResources(int categoryId, int actionId, String label) {
        String category = WFApp.getInstance().getString(categoryId);
        String action = WFApp.getInstance().getString(actionId);
        trackEvent(category, action, label);
    }

    /**
     * activity is used only by the Firebase call; Google Analytics takes the screen name set on
     * the tracker, which stays set for its later hits.
     */
    public final void trackScreen(Activity activity, String screenName) {
        if (tracker != null) {
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder()
                    .build());
            GoogleAnalytics.getInstance(WFApp.getInstance()).dispatchLocalHits();
        }

        if (firebaseAnalytics != null) {
            firebaseAnalytics.a(activity, screenName);
        }
    }

    public final void trackEvent(String category, String action, String label) {
        trackEventWithValue(category, action, label, null);
    }

    /**
     * label and value are optional and are added only when non-null; Firebase gets category as
     * item_category, label as item_name and value as value. A null category is still set on the
     * Google Analytics builder.
     */
    public final void trackEventWithValue(String category, String action, String label, Long value) {
        // Google Analytics
        if (tracker != null) {
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
            builder.setCategory(category)
                    .setAction(action);
            if (label != null) {
                builder.setLabel(label);
            }
            if (value !=  null) {
                builder.setValue(value);
            }
            tracker.send(builder.build());
            GoogleAnalytics.getInstance(WFApp.getInstance()).dispatchLocalHits();
        }

        // Firebase Analytics
        if (firebaseAnalytics != null) {
            Bundle props = new Bundle();
            if (category != null) {
                props.putString("item_category", category);
            }
            if (label != null) {
                props.putString("item_name", label);
            }
            if (value != null) {
                props.putLong("value", value);
            }
            firebaseAnalytics.a(action, props);
        }
    }
}
