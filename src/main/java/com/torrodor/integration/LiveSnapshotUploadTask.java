package com.torrodor.integration;

import java.io.File;

/**
 * Saves a frame to a temp file in the external cache and uploads it as a live snapshot.
 */
final class LiveSnapshotUploadTask implements Runnable {
    final Main this$0;
    final byte[] val$data;

    LiveSnapshotUploadTask(final Main this$0, final byte[] val$data) {
        this.this$0 = this$0;
        this.val$data = val$data;
    }

    public void run() {
        try {
            final String absolutePath = File.createTempFile("345", ".jpg", this.this$0.getExternalCacheDir()).getAbsolutePath();
            this.this$0.cameraView.savePicture(this.val$data, absolutePath, true, false);
            if (this.this$0.liveAction != null) {
                this.this$0.liveAction.uploadSnapshot(absolutePath);
            }
        } catch (Exception ex) {
            // On failure the preview is restarted, but only while the activity is active.
            if (this.this$0.active) {
                this.this$0.cameraFailed = true;
                this.this$0.cameraView.restartPreview();
            }
        }
    }
}
