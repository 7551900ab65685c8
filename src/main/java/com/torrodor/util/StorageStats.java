/*
 * Reports free bytes on external storage, or -1 when it is not mounted or any step throws.
 */
package com.torrodor.util;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.RequiresApi;

import java.io.File;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class StorageStats {

    public static long getAvailableBytes() {
        long available = -1L;
        try {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                File path = Environment.getExternalStorageDirectory();
                StatFs statFs = new StatFs(path.getPath());
                // Bytes are block size times available blocks, so 4096 × 1000 gives 4,096,000. The
                // long multiplication avoids int overflow.
                available = ((long) statFs.getBlockSizeLong())
                        * ((long) statFs.getAvailableBlocksLong());
            }
        } catch (Exception e) {
        }
        return available;
    }
}
