package com.galnovio.loader;

/**
 * Loads the app's native libraries.
 */
public final class NativeLibLoader {

    private NativeLibLoader() {
    }

    /** @return false when the library is not on the library path */
    public static boolean loadLibrary(String name) {
        try {
            System.loadLibrary(name);
            return true;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }
}
