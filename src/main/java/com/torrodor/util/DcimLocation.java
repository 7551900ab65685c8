/*
 * Holds the public DCIM directory path, resolved once at class load.
 */
package com.torrodor.util;

import android.os.Environment;

public final class DcimLocation {
    public static String dcimPath = Environment
            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            .getPath();
}
