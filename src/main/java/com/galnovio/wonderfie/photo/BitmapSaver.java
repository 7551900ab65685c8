package com.galnovio.wonderfie.photo;

import android.graphics.Bitmap;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.util.BitmapUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Saves the portrait pictures as PNG files and keeps the list of a folder's pictures in memory,
 * newest first, so the history screen does not read the folder each time. Also tells the app's
 * gallery that image files changed.
 */
public final class BitmapSaver {

    /** The gallery list reloads its photos on this action. */
    public static final String ACTION_PHOTO_REFRESH = "com.galnovio.wonderfie.action.photo.refresh";

    /**
     * Guards listedDir and files; every read or change of them holds this lock.
     */
    private static final Object lock = new Object();
    /** The folder last listed, and its pictures; null until a folder is listed. */
    private static String listedDir;
    private static List<File> files;

    private BitmapSaver() {
    }

    /** Sends the refresh action as a broadcast limited to this app. */
    public static void notifyChanged() {
        WFApp.getInstance().sendAppBroadcast(ACTION_PHOTO_REFRESH, null);
    }

    /** The PNG and JPEG pictures in the folder, newest first; from memory when already listed. */
    public static List<File> listBitmaps(String dir) {
        synchronized (lock) {
            // Only one folder is kept; listing a different folder replaces the list.
            if (files == null || !dir.equals(listedDir)) {
                listedDir = dir;
                files = read(dir);
            }
            // A copy, so callers can change it without touching the kept list.
            return new ArrayList<File>(files);
        }
    }

    /** Writes the picture as a PNG file and puts it first in the list of its folder. */
    public static void save(Bitmap bitmap, String path) {
        File file = new File(path);
        try {
            BitmapUtils.saveAsPng(bitmap, path);
        } catch (IOException e) {
            Log.warn(BitmapSaver.class, "save failed: " + path);
            return;
        }
        synchronized (lock) {
            // Only a file in the listed folder goes into the list. File.equals compares paths as
            // written, not resolved files.
            if (files != null && listedDir != null && new File(listedDir).equals(file.getParentFile())) {
                // Removing it first means a picture saved again under the same name does not
                // appear twice.
                files.remove(file);
                // Index 0 keeps the list newest first without sorting again.
                files.add(0, file);
            }
        }
    }

    /** Reads the listed folder again, after files were deleted or added. */
    public static void refresh() {
        synchronized (lock) {
            if (listedDir != null) {
                files = read(listedDir);
            }
        }
    }

    /** Back in the foreground: other apps may have changed the folder while away. */
    public static void restore() {
        refresh();
    }

    /** Forgets the list; the next listBitmaps reads the folder. */
    public static void clear() {
        synchronized (lock) {
            // listedDir is kept, so a refresh after clear reads that folder again.
            files = null;
        }
    }

    private static List<File> read(String dir) {
        // listFiles gives null when the folder is missing or unreadable; the list is then empty.
        File[] found = new File(dir).listFiles();
        List<File> list = new ArrayList<File>();
        if (found != null) {
            for (File file : Arrays.asList(found)) {
                // Lower-cased so that .PNG, .JPG and .JPEG match too.
                String name = file.getName().toLowerCase();
                if (file.isFile() && (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg"))) {
                    list.add(file);
                }
            }
        }
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // b before a gives newest first. The sort is stable, so files with equal times
                // keep their listing order.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        return list;
    }
}
