package com.torrodor.lib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The saved dock and remote addresses and the other device flags, in a preferences file (the
 * callers pass "TorroDor"), plus decoding of the two-byte readings the dock sends.
 */
public final class DeviceAddresses {
    private static final String PREFS = "TorroDor";
    private static final String DOCK_KEY = "Select_Dock_Address";
    private static final String REMOTE_KEY = "Select_Remote_Address";

    private DeviceAddresses() {
    }

    /**
     * Every read and write goes through the named file; the dock and remote getters always read
     * PREFS, whatever file save was given.
     */
    private static SharedPreferences prefs(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    /** Stores a Boolean or an Integer as such; any other value as its text. */
    public static void save(Context context, String file, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context, file).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            // A null value is stored as the text "null", since String.valueOf of a null object
            // gives that word.
            editor.putString(key, String.valueOf(value));
        }
        // commit writes before returning, so a read straight after sees the value.
        editor.commit();
    }

    public static void putValue(Context context, String file, String key, Object value) {
        save(context, file, key, value);
    }

    public static void saveAddress(Context context, String file, String key, String address) {
        save(context, file, key, address);
    }

    public static void savePreference(Context context, String file, String key, Object value) {
        save(context, file, key, value);
    }

    public static void putString(Context context, String file, String key, String value) {
        save(context, file, key, value);
    }

    public static String getDockAddress(Context context) {
        return prefs(context, PREFS).getString(DOCK_KEY, "");
    }

    public static String getPrimaryAddress(Context context) {
        return getDockAddress(context);
    }

    public static String getSecondaryAddress(Context context) {
        return prefs(context, PREFS).getString(REMOTE_KEY, "");
    }

    public static boolean isDockAddress(Context context, String address) {
        // A null address never matches, not even when no dock is saved.
        return address != null && address.equals(getDockAddress(context));
    }

    /** The name the selfie-stick screen uses for isDockAddress. */
    public static boolean isSavedDock(Context context, String address) { return isDockAddress(context, address); }

    public static boolean isRemoteAddress(Context context, String address) {
        return address != null && address.equals(getSecondaryAddress(context));
    }

    /** A reading in two bytes, high byte first. */
    public static int bytesToInt(byte[] bytes) {
        // Needs at least two bytes and reads only the first two. Masking keeps each byte unsigned,
        // so {0x01, 0x2C} gives 300 and {0xFF, 0xFF} gives 65535, never a negative number.
        return ((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff);
    }
}
