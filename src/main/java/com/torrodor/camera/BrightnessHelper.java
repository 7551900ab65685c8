package com.torrodor.camera;

import android.app.Activity;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * Screen brightness of a screen: the system's brightness and auto mode are read from the system
 * settings, and a screen's own brightness is set on its window.
 */
public final class BrightnessHelper {

    private BrightnessHelper() {
    }

    /** The brightness in 0..255: the window's own one, else the system's. */
    public static int getBrightness(Activity activity) {
        float own = activity.getWindow().getAttributes().screenBrightness;
        // The window value is negative (BRIGHTNESS_OVERRIDE_NONE) while the system's brightness
        // applies, and 0..1 otherwise.
        if (own >= 0) {
            // 0.5 gives Math.round(127.5) = 128.
            return Math.round(own * 255);
        }
        // 255 when the setting is missing.
        return Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
    }

    public static boolean isAutoBrightness(Activity activity) {
        return Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
    }

    public static void setBrightness(Activity activity, int brightness) {
        // Clamped, then scaled to 0..1: 300 gives 1.0 and -5 gives 0.
        setWindowBrightness(activity, Math.max(0, Math.min(255, brightness)) / 255f);
    }

    /** Lets the system's (automatic) brightness apply to the screen again. */
    public static void startAutoBrightness(Activity activity) {
        // Only the window override is lifted. The system's auto mode itself is not switched on.
        setWindowBrightness(activity, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
    }

    /** Keeps the screen at the brightness it has now, whatever the system's automatic mode does. */
    public static void stopAutoBrightness(Activity activity) {
        setBrightness(activity, getBrightness(activity));
    }

    private static void setWindowBrightness(Activity activity, float value) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.screenBrightness = value;
        // Changing params alone does not apply them. setAttributes does.
        activity.getWindow().setAttributes(params);
    }
}
