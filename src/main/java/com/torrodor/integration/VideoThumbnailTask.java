package com.torrodor.integration;

import android.graphics.Bitmap;

/**
 * Sets the thumbnail bitmap; does nothing if the view is gone.
 */
final class VideoThumbnailTask implements Runnable {
    final Main this$0;
    final Bitmap val$bm;

    VideoThumbnailTask(final Main this$0, final Bitmap val$bm) {
        this.this$0 = this$0;
        this.val$bm = val$bm;
    }

    public void run() {
        if (this.this$0.thumbnailView != null) {
            this.this$0.thumbnailView.setImageBitmap(this.val$bm);
        }
    }
}
