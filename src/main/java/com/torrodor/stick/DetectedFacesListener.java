/*
 * Camera face detection callback: each batch of faces goes to Main's stick face view together with
 * the tracking flag, and is dropped when that view is null.
 */
package com.torrodor.stick;

import android.hardware.Camera;

import com.torrodor.camera.CameraView;

/**
 * Forwards detected faces to the face overlay view when one exists.
 */
final class DetectedFacesListener implements CameraView.FaceDetectionListener {
    final Main main;

    DetectedFacesListener(Main aThis) {
        this.main = aThis;
    }

    @Override
    public final void onFaceDetection(Camera.Face[] pFaces) {
        if (main.stickFaceView != null) {
            // The current tracking state is passed with the faces each time a detection arrives.
            main.stickFaceView.updateFaces(pFaces, main.isTracking());
        }
    }
}
