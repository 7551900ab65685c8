/*
 * Turns one camera preview frame into a JPEG for a move point. The raw preview bytes are wrapped
 * as a YuvImage, compressed at full frame size, and written through cameraView.saveJpeg to a new
 * temp file in the external cache directory; that file path is then stored on the point. Whatever
 * happens to the image, the point is then added to Main and capture is re-enabled.
 */
package com.torrodor.integration;

import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;

import com.galnovio.wonderfie.WFApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Grabs one preview frame as a JPEG for a move point, then re-enables capture.
 */
final class MovePointFrameCallback implements Camera.PreviewCallback {
    final Main main;
    final Main.MovePoint point;

    MovePointFrameCallback(final Main main, final Main.MovePoint point) {
        this.main = main;
        this.point = point;
    }

    public void onPreviewFrame(final byte[] array, final Camera camera) {
        // With no preview camera on Main, the frame is skipped and the point is added without an
        // image.
        if (this.main.previewCamera != null) {
            final Camera.Parameters parameters = camera.getParameters();
            final int previewFormat = parameters.getPreviewFormat();
            // YuvImage only accepts NV21, YUY2 and NV16 frames
            if (previewFormat == 17 || previewFormat == 20 || previewFormat == 16) {
                final int width = parameters.getPreviewSize().width;
                final int height = parameters.getPreviewSize().height;
                final YuvImage yuvImage = new YuvImage(array, previewFormat, width, height, null);
                // The crop rectangle covers the whole frame, so a 1280x720 preview gives a
                // 1280x720 JPEG.
                final Rect rect = new Rect(0, 0, width, height);
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Quality 100 is the maximum for JPEG compression.
                yuvImage.compressToJpeg(rect, 100, byteArrayOutputStream);
                final byte[] byteArray = byteArrayOutputStream.toByteArray();
                try {
                    // If creating or saving the file throws IOException, imagePath stays unchanged
                    // and the point is still added below.
                    final String absolutePath = File.createTempFile("345", "", this.main.getExternalCacheDir()).getAbsolutePath();
                    this.main.cameraView.saveJpeg(byteArray, absolutePath, false);
                    this.point.imagePath = absolutePath;
                } catch (IOException ex) {
                }
            }
        }
        // Runs on every path so the button and loading dialog are always restored.
        Main.addMovePoint(this.main, this.point);
        this.main.captureButton.setEnabled(true);
        WFApp.getInstance().dismissLoading();
    }
}
