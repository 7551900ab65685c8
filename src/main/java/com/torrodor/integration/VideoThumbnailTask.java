/*
 * Runnable that carries one bitmap to Main's thumbnail view, so the bitmap can be made in one
 * place and applied later when the task runs.
 */
package com.torrodor.integration;

import android.graphics.Bitmap;

/**
 * Sets the thumbnail bitmap; does nothing if the view is gone.
 */
final class VideoThumbnailTask implements Runnable {
    final Main main;
    final Bitmap bm;

    VideoThumbnailTask(final Main main, final Bitmap bm) {
        this.main = main;
        this.bm = bm;
    }

    public void run() {
        if (this.main.thumbnailView != null) {
            this.main.thumbnailView.setImageBitmap(this.bm);
        }
    }
}
