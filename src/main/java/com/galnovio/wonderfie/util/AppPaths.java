package com.galnovio.wonderfie.util;

/**
 * Paths of the app's own files, in its files folder.
 */
public final class AppPaths {

    private AppPaths() {
    }

    /** The path of the named file in the app's files folder. */
    public static String getPath(String name) {
        // No separator is added between the folder path and the name.
        return FileUtils.getFilesDirPath() + name;
    }
}
