/*
 * Static readers over the private settings preferences file; each call fetches the
 * SharedPreferences from the app and returns the stored value or its default. News alert, system
 * beep and sync default to on, Wi-Fi sync and late beauty default to off, and album view type
 * defaults to 0.
 */
package com.galnovio.wonderfie.runtime;

import android.content.Context;
import android.content.SharedPreferences;

import com.galnovio.wonderfie.WFApp;

public final class Settings {

    /**
     * Also used directly by other classes for their own keys, such as ImageTask's beauty and
     * save-original flags.
     */
    public static SharedPreferences getPreferences() {
        return WFApp.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static boolean isNewsAlertEnabled() {
        return getPreferences().getBoolean("nofi_newsAlert", true);
    }

    public static boolean isSystemBeepEnabled() {
        return getPreferences().getBoolean("nofi_systemBeep", true);
    }

    public static boolean isWifiSyncEnabled() {
        return getPreferences().getBoolean("sync_wifi", false);
    }

    public static boolean isSyncEnabled() {
        return getPreferences().getBoolean("sync", true);
    }

    public static int getAlbumViewType() {
        return getPreferences().getInt("album_view_type", 0);
    }

    public static boolean isLateBeautyEnabled() {
        return getPreferences().getBoolean("graph_late_beauty", false);
    }

}
