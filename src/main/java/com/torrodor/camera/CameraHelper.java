/*
 * Reports each facing's camera resolution in megapixels by opening the first camera that faces
 * that way and reading its largest picture size, and returns a context's display metrics.
 */
package com.torrodor.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.DisplayMetrics;

/**
 * Facts about the device's cameras and screen.
 */
public final class CameraHelper {

    private CameraHelper() {
    }

    public static float getFrontCameraMegapixels() {
        return megapixels(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public static float getBackCameraMegapixels() {
        return megapixels(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /** Megapixels of the largest picture size of the first camera facing that way; 0 if none. */
    private static float megapixels(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            // Only the first camera with the asked facing is measured, since the loop returns
            // inside on it.
            if (info.facing != facing) {
                continue;
            }
            Camera camera = null;
            try {
                camera = Camera.open(id);
                long largest = 0;
                for (Camera.Size size : camera.getParameters().getSupportedPictureSizes()) {
                    // Widened to long before multiplying; for 4000x3000 the product is 12,000,000,
                    // returned as 12.0.
                    largest = Math.max(largest, (long) size.width * size.height);
                }
                return largest / 1000000f;
            } catch (RuntimeException e) {
                // Camera.open throws when it cannot connect to the camera, which reads as 0 like
                // no camera.
                return 0;
            } finally {
                // Runs on both returns, so an opened camera is always released.
                if (camera != null) {
                    camera.release();
                }
            }
        }
        return 0;
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}
