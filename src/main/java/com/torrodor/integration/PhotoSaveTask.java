/*
 * Does the work after one photo is captured. It writes the JPEG bytes to the camera photo
 * directory via cameraView.savePicture, decodes a square thumbnail through Main's imageLoader, and
 * shows that thumbnail on the UI thread. It then hands the path to ImageProcessor with the screen
 * width and height. The flash flag is only forwarded to savePicture. Everything except the view
 * update runs on whichever thread executes this task.
 */
package com.torrodor.integration;

import android.graphics.Bitmap;
import android.view.View;

import com.galnovio.wonderfie.image.ImageProcessor;
import com.galnovio.wonderfie.util.FileUtils;
import com.galnovio.wonderfie.util.SystemUtils;

import java.io.File;

/**
 * Saves a captured photo, shows its thumbnail and queues it for processing on a background thread.
 */
final class PhotoSaveTask implements Runnable {
    final Main main;
    final byte[] data;
    final boolean flash;

    PhotoSaveTask(final Main main, final byte[] data, final boolean flash) {
        this.main = main;
        this.data = data;
        this.flash = flash;
    }

    public void run() {
        // The timestamped file name keeps successive shots from overwriting each other.
        final String s = FileUtils.getCameraPhotoDir() + File.separator + "fiebot_" + System.currentTimeMillis() + ".jpg";
        // savePicture is outside the try block, so an exception from it ends the task before the
        // thumbnail and queue steps.
        this.main.cameraView.savePicture(this.data, s, this.flash, true);
        try {
            // With no thumbnail view, decoding is skipped but the photo is still enqueued.
            if (this.main.thumbnailView != null) {
                // The thumbnail is decoded off the UI thread, sized previewSize square.
                final Bitmap thumbnail = this.main.imageLoader.loadBitmap(s, new com.nostra13.universalimageloader.core.assist.ImageSize(this.main.previewSize, this.main.previewSize));
                this.main.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the UI thread, since the view may have been cleared
                        // meanwhile.
                        if (main.thumbnailView != null) {
                            main.thumbnailView.setImageBitmap(thumbnail);
                            main.thumbnailView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
            // Failures in the thumbnail or queue step are only logged; the photo has already been
            // saved.
            ImageProcessor.getInstance().enqueue(s, SystemUtils.getScreenWidth(this.main), SystemUtils.getScreenHeight(this.main));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
