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
    final Main this$0;
    final Main.MovePoint val$point;

    MovePointFrameCallback(final Main this$0, final Main.MovePoint val$point) {
        this.this$0 = this$0;
        this.val$point = val$point;
    }

    public void onPreviewFrame(final byte[] array, final Camera camera) {
        if (this.this$0.previewCamera != null) {
            final Camera.Parameters parameters = camera.getParameters();
            final int previewFormat = parameters.getPreviewFormat();
            // YuvImage only accepts NV21, YUY2 and NV16 frames
            if (previewFormat == 17 || previewFormat == 20 || previewFormat == 16) {
                final int width = parameters.getPreviewSize().width;
                final int height = parameters.getPreviewSize().height;
                final YuvImage yuvImage = new YuvImage(array, previewFormat, width, height, null);
                final Rect rect = new Rect(0, 0, width, height);
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Quality 100 is the maximum for JPEG compression.
                yuvImage.compressToJpeg(rect, 100, byteArrayOutputStream);
                final byte[] byteArray = byteArrayOutputStream.toByteArray();
                try {
                    final String absolutePath = File.createTempFile("345", "", this.this$0.getExternalCacheDir()).getAbsolutePath();
                    this.this$0.cameraView.saveJpeg(byteArray, absolutePath, false);
                    this.val$point.imagePath = absolutePath;
                } catch (IOException ex) {
                }
            }
        }
        // Runs on every path so the button and loading dialog are always restored.
        Main.addMovePoint(this.this$0, this.val$point);
        this.this$0.captureButton.setEnabled(true);
        WFApp.getInstance().dismissLoading();
    }
}
