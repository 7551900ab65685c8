package com.galnovio.media.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.util.UUID;

/**
 * Device id and checksum helpers for ReportUtil's upload.
 */
public class PublicUtil {

    /**
     * An id for this install, made once and kept in the "data" preferences under the same key the
     * app uses for its device id.
     */
    public static String getUUID(Context context) {
        // The "data" file and "android_device_id" key are shared with the app's own device id, so
        // both read the same value; renaming either gives two ids.
        SharedPreferences prefs = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        String uuid = prefs.getString("android_device_id", "");
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            // apply() writes in the background, but the in-memory preferences already hold the
            // value, so a second call in this process returns the same id.
            prefs.edit().putString("android_device_id", uuid).apply();
        }
        return uuid;
    }

    /**
     * @return the 32 lowercase hex digits of the MD5 of data
     */
    public static String getMD5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                // b & 0xff turns the signed byte into 0..255, so -1 prints as "ff" and 15 as "0f".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
