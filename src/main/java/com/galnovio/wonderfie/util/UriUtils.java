package com.galnovio.wonderfie.util;

/**
 * Tells image sources on the device from those on the network.
 */
public final class UriUtils {

    private UriUtils() {
    }

    /** True for drawable:// and file:// sources. */
    public static boolean isLocalUri(String uri) {
        return uri != null && (uri.startsWith("drawable://") || uri.startsWith("file://"));
    }

    /** True for paths inside the app's image folder. */
    public static boolean isInImageDir(String path) {
        return FileUtils.isInImageDir(path);
    }
}
