package com.torrodor.overlay;

import android.content.Context;

/**
 * The manual shooting mode switch, kept in the shared "TorroDor" preferences; off until turned on.
 * isEnabled/setEnabled and isManualMode/setManualMode are the same flag.
 */
public final class ManualModeHelper {
    private static final String KEY = "Manual_Mode";

    private ManualModeHelper() {
    }

    public static boolean isEnabled(Context context) {
        return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getBoolean(KEY, false);
    }

    public static void setEnabled(Context context, boolean enabled) {
        // apply writes in the background, but isEnabled sees the new value at once.
        context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putBoolean(KEY, enabled).apply();
    }

    public static boolean isManualMode(Context context) {
        return isEnabled(context);
    }

    public static void setManualMode(Context context, boolean enabled) {
        setEnabled(context, enabled);
    }
}
