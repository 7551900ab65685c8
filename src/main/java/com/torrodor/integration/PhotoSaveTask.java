package com.torrodor.integration;

import android.graphics.Bitmap;

import com.galnovio.wonderfie.image.ImageProcessor;
import com.galnovio.wonderfie.util.FileUtils;
import com.galnovio.wonderfie.util.SystemUtils;

import java.io.File;

/**
 * Saves a captured photo, shows its thumbnail and queues it for processing on a background thread.
 */
final class PhotoSaveTask implements Runnable {
    final Main this$0;
    final byte[] val$data;
    final boolean val$flash;

    PhotoSaveTask(final Main this$0, final byte[] val$data, final boolean val$flash) {
        this.this$0 = this$0;
        this.val$data = val$data;
        this.val$flash = val$flash;
    }

    public void run() {
        // The timestamped file name keeps successive shots from overwriting each other.
        final String s = FileUtils.getCameraPhotoDir() + File.separator + "fiebot_" + System.currentTimeMillis() + ".jpg";
        this.this$0.cameraView.savePicture(this.val$data, s, this.val$flash, true);
        try {
            if (this.this$0.thumbnailView != null) {
                // The thumbnail is decoded off the UI thread, sized previewSize square.
                final Bitmap thumbnail = this.this$0.imageLoader.loadBitmap(s, new com.nostra13.universalimageloader.core.assist.ImageSize(this.this$0.previewSize, this.this$0.previewSize));
                this.this$0.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the UI thread, since the view may have been cleared
                        // meanwhile.
                        if (this$0.thumbnailView != null) {
                            this$0.thumbnailView.setImageBitmap(thumbnail);
                            this$0.thumbnailView.setVisibility(0);
                        }
                    }
                });
            }
            // Failures in the thumbnail or queue step are only logged; the photo has already been
            // saved.
            ImageProcessor.getInstance().enqueue(s, SystemUtils.getScreenWidth(this.this$0), SystemUtils.getScreenHeight(this.this$0));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
