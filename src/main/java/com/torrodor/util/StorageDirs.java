/*
 * Creates and publishes the app's media folder paths through static fields that other code reads
 * after setup. initDirs resolves each path from its argument or a default under the TorroDor
 * folder on external storage. It then creates the folder, adds the Party folders, and sets
 * initialized so later calls do nothing.
 */
package com.torrodor.util;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

public final class StorageDirs {

    /**
     * Set only at the end of initDirs, and until then every path field below is null.
     */
    public static boolean initialized = false;
    public static String videoDir = null;
    public static String videoIconDir = null;
    public static String captureDir = null;
    public static String imageDir = null;
    public static String imageIconDir = null;
    public static String panoramaDir = null;
    public static String rootDir = null;
    public static String partyVideoDir = null;
    public static String partyImageDir = null;

    /**
     * Uses the TorroDor folder on external storage for every path.
     */
    public static void initDefaultDirs() {
        initDirs(null, null, null, null, null, null, null);
    }

    /**
     * mkdirs also creates any missing parent folders. Its result is
     * ignored.
     */
    private static void ensureDirectory(String path) {
        File file = new File(path);
        if (!file.exists())
            file.mkdirs();
    }

    /**
     * Only the first call has any effect; later calls are ignored, whatever arguments they pass.
     * Null or empty arguments fall back to paths under <external>/TorroDor.
     */
    public static void initDirs(String root, String video, String videoIcon,
                                String image, String imageIcon, String capture, String panorama) {
        if (!initialized) {
            // Every default path is built from this external storage root.
            File file = Environment.getExternalStorageDirectory();
            if (TextUtils.isEmpty(root))
                rootDir = String.format("%s/%s", new Object[]{file,
                        "TorroDor"});
            else
                rootDir = root;
            ensureDirectory(rootDir);
            // The defaults ignore a custom root, so passing only root still puts video under
            // <external>/TorroDor/Video.
            if (TextUtils.isEmpty(video))
                videoDir = String.format("%s/%s/Video", new Object[]{file,
                        "TorroDor"});
            else
                videoDir = video;
            ensureDirectory(videoDir);
            if (TextUtils.isEmpty(videoIcon))
                videoIconDir = String.format("%s/%s/VideoIcon", new Object[]{
                        file, "TorroDor"});
            else
                videoIconDir = videoIcon;
            ensureDirectory(videoIconDir);
            if (TextUtils.isEmpty(image))
                imageDir = String.format("%s/%s/Image", new Object[]{file,
                        "TorroDor"});
            else
                imageDir = image;
            ensureDirectory(imageDir);
            if (TextUtils.isEmpty(imageIcon))
                imageIconDir = String.format("%s/%s/ImageIcon", new Object[]{
                        file, "TorroDor"});
            else
                imageIconDir = imageIcon;
            ensureDirectory(imageIconDir);
            if (TextUtils.isEmpty(capture))
                captureDir = String.format("%s/%s/Capture", new Object[]{file,
                        "TorroDor"});
            else
                captureDir = capture;
            ensureDirectory(captureDir);
            if (TextUtils.isEmpty(panorama))
                panoramaDir = String.format("%s/%s/Panorama", new Object[]{
                        file, "TorroDor"});
            else
                panoramaDir = panorama;
            ensureDirectory(panoramaDir);

            // The Party folders always use the default root, even when a custom root was given.
            // Party is created before its children.
            String partyDir =
                    String.format("%s/%s/Party", new Object[]{file, "TorroDor"});
            ensureDirectory(partyDir);

            partyVideoDir = String.format("%s/%s/Party/Video", new Object[]{file,
                    "TorroDor"});
            ensureDirectory(partyVideoDir);

            partyImageDir = String.format("%s/%s/Party/Image", new Object[]{file,
                    "TorroDor"});
            ensureDirectory(partyImageDir);

            initialized = true;
        }
    }
}
