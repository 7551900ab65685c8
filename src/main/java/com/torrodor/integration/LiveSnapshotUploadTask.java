/*
 * Main.saveSnapshot starts this task on a worker thread with the captured bytes.
 * CameraView.savePicture writes the file, and its path is then handed to the live stream, so both
 * the write and the upload start off the UI thread.
 */
package com.torrodor.integration;

import java.io.File;

/**
 * Saves a frame to a temp file in the external cache and uploads it as a live snapshot.
 */
final class LiveSnapshotUploadTask implements Runnable {
    final Main main;
    final byte[] data;

    LiveSnapshotUploadTask(final Main main, final byte[] data) {
        this.main = main;
        this.data = data;
    }

    public void run() {
        try {
            // createTempFile adds a unique part to every name, so snapshots never overwrite each
            // other. With a null cache directory, the system temp directory is used.
            final String absolutePath = File.createTempFile("345", ".jpg", this.main.getExternalCacheDir()).getAbsolutePath();
            this.main.cameraView.savePicture(this.data, absolutePath, true, false);
            if (this.main.liveAction != null) {
                this.main.liveAction.uploadSnapshot(absolutePath);
            }
        } catch (Exception ex) {
            // On failure the preview is restarted, but only while the activity is active.
            if (this.main.active) {
                // cameraFailed stays set until the next onResume clears it.
                this.main.cameraFailed = true;
                this.main.cameraView.restartPreview();
            }
        }
    }
}
