/*
 * Runs on the UI thread with the first frame that Main.showVideoThumbnail decoded on a background
 * thread, and shows it on the gallery button.
 */
package com.torrodor.stick;

import android.graphics.Bitmap;

final class GalleryThumbnailSetter implements Runnable {
    final Main main;
    final Bitmap bitmap;

    GalleryThumbnailSetter(Main main, Bitmap bitmap) {
        this.main = main;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        // Skips the update when the gallery button does not exist.
        if (main.galleryButton != null) {
            main.galleryButton.setImageBitmap(this.bitmap);
        }
    }
}
