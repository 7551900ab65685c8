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
            // No dock follows through this view (the stick tracker turns the stick); the call
            // tells it the camera's facing, so the front camera's faces are drawn mirrored.
            main.stickFaceView.follow(null, main.cameraView);
        }
    }
}
