/*
 * Stand-in for a Google Analytics tracker (see GoogleAnalytics): it keeps the screen and version
 * it is given and sends no hit.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public final class Tracker {
    private String screenName;
    private String appVersion;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void send(Map<String, String> hit) {
    }
}
