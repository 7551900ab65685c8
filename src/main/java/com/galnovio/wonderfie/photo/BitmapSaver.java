package com.galnovio.wonderfie.photo;

import com.galnovio.wonderfie.WFApp;

/**
 * Tells the app's gallery that image files changed. Only the member the image processor calls.
 */
public final class BitmapSaver {

    /** The gallery list reloads its photos on this action. */
    public static final String ACTION_PHOTO_REFRESH = "com.galnovio.wonderfie.action.photo.refresh";

    private BitmapSaver() {
    }

    /** Sends the refresh action as a broadcast limited to this app. */
    public static void notifyChanged() {
        WFApp.getInstance().sendAppBroadcast(ACTION_PHOTO_REFRESH, null);
    }
}
