/*
 * Holds one photo's in-memory bitmap, output file paths, size limits and beauty settings, which
 * are read from preferences when the task is built. loadPreferences ensures the original is kept
 * whenever beautify is off. The two paths are generated lazily under the image directory with a
 * prefix that depends on the constructor.
 */
package com.galnovio.wonderfie.image;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.galnovio.wonderfie.runtime.Settings;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.FileUtils;

public final class ImageTask {
    // config: graph_save_original, graph_late_beauty
    private boolean saveOriginal;
    private boolean beautify;
    private Bitmap bitmap;

    private int size;
    private int maxSize;
    private int whiteLevel = 0;
    private int blurLevel = 0;
    /**
     * JPEG quality for saving the original; jpegQuality below applies to the processed file.
     */
    private int quality = 100;
    private int jpegQuality = 98;
    /**
     * -1 means no rotation is known, so no EXIF tag is written.
     */
    private int rotation = -1;

    private String filePrefix;
    private String originalPath;
    private String processedPath;

    /**
     * For files that already exist: the path is given, and maxPixels and maxSize bound the decode
     * size.
     */
    public ImageTask(String originalPath, int maxPixels, int maxSize) {
        this.originalPath = originalPath;
        this.filePrefix = "fiebot_";
        this.size = maxPixels;
        this.maxSize = maxSize;
        loadPreferences();
    }

    /**
     * For new captures: no path is set, so getOrCreateOriginalPath generates one, and size and
     * maxSize stay 0 until set.
     */
    public ImageTask() {
        this.filePrefix = "IMG_";
        loadPreferences();
    }

    /**
     * Beautify needs late beauty enabled and at least one of white or blur; white gives level 3
     * and blur gives level 10. With late beauty on, white off and blur on, the task filters with
     * blur 10 and white 0.
     */
    private void loadPreferences() {
        // set flags
        beautify = Settings.isLateBeautyEnabled();
        boolean white = Settings.getPreferences().getBoolean("graph_late_beauty_white", true);
        boolean blur = Settings.getPreferences().getBoolean("graph_late_beauty_blur", true);
        if (white) {
            whiteLevel = 3;
        }
        if (blur) {
            blurLevel = 10;
        }

        if (!white && !blur) {
            beautify = false;
        }
        saveOriginal = Settings.getPreferences().getBoolean("graph_save_original", false);
        // Forcing saveOriginal when nothing will be filtered means the photo is not left without a
        // saved file.
        if (!beautify) {
            saveOriginal = true;
        }
    }

    public final int getSize() {
        return size;
    }

    public final void setSize(int size) {
        this.size = size;
    }

    public final void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public final int getMaxSize() {
        return maxSize;
    }

    public final void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public final void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public final boolean isSaveOriginal() {
        return saveOriginal;
    }

    public final boolean isBeautify() {
        return beautify;
    }

    public final Bitmap getBitmap() {
        return bitmap;
    }


    public final String getOrCreateOriginalPath() {
        if (TextUtils.isEmpty(originalPath)) {
            // Timestamped name ending in _0.jpg, made once and then reused.
            this.originalPath = FileUtils.getImageDir() + filePrefix + System
                    .currentTimeMillis() + "_0.jpg";
        }
        return originalPath;
    }

    public final String getOriginalPath() {
        return originalPath;
    }


    public final String getOrCreateProcessedPath() {
        if (TextUtils.isEmpty(processedPath)) {
            // Ends in _1.jpg; its timestamp is taken separately from the original's, so the two
            // names can differ beyond the suffix.
            this.processedPath = FileUtils.getImageDir() + filePrefix + System
                    .currentTimeMillis() + "_1.jpg";
        }
        return processedPath;
    }

    public final String getProcessedPath() {
        return processedPath;
    }

    public final int getWhiteLevel() {
        return whiteLevel;
    }

    public final int getBlurLevel() {
        return blurLevel;
    }

    public final int getQuality() {
        return quality;
    }

    public final void resetJpegQuality() {
        jpegQuality = 98;
    }

    public final int getJpegQuality() {
        return jpegQuality;
    }

    public final int getRotation() {
        return rotation;
    }

    public final void recycleBitmap() {
        BitmapUtils.recycleBitmap(bitmap);
    }
}
