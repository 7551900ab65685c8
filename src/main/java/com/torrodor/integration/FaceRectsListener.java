/*
 * Passes the camera's face detections to the surface overlay. A preview size change resizes the
 * overlay, and each batch of FaceRect results is reduced to its Rect bounds, drawn, and then
 * handed with the dock to follow.
 */
package com.torrodor.integration;

import android.graphics.Rect;

import com.torrodor.camera.CameraView;
import com.iflytek.facedemo.util.FaceRect;

final class FaceRectsListener implements CameraView.RectsListener {
	final Main main;

	FaceRectsListener(Main paramMain) {
		main = paramMain;
	}

	@Override
	public final void onPreviewSizeChanged(int paramInt1, int paramInt2) {
		if (main.faceSurfaceView != null) {
			main.faceSurfaceView.setPreviewSize(paramInt1, paramInt2);
		}
	}

	@Override
	public final void onFacesDetected(FaceRect[] paramArrayOfFaceRect) {
		boolean bool;
		// Camera id 1 is passed as a flag, likely for front-facing mirroring.
		if (1 == main.cameraView.getCameraId()) {
			bool = true;
		} else {
			bool = false;
		}
		// A null detection array passes through as null rather than an empty array.
		Rect[] arrayOfRect = null;
		if (paramArrayOfFaceRect != null) {
			arrayOfRect = new Rect[paramArrayOfFaceRect.length];
			for (int i = 0; i < paramArrayOfFaceRect.length; i++) {
				arrayOfRect[i] = paramArrayOfFaceRect[i].bound;
			}
		}
		if (main.faceSurfaceView != null) {
			// The mirror flag is true only for camera id 1. The zoom flag is false when no camera
			// is open.
			main.faceSurfaceView.showFaces(arrayOfRect, bool, main.isZoomAvailable());
			// faceDock returns null unless face tracking is on, the mode is not 700 and infrared
			// is off, so follow may receive no dock.
			main.faceSurfaceView.follow(main.faceDock(), main.cameraView);
		}
	}
}
