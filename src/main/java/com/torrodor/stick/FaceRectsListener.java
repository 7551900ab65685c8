/*
 * Relays software face detection results to Main's face surface view. A preview size change sets
 * the view's preview size. Each batch of FaceRect bounds is copied into a Rect array and drawn
 * with the front camera flag and the tracking flag.
 */
package com.torrodor.stick;

import android.graphics.Rect;

import com.torrodor.camera.CameraView;
import com.iflytek.facedemo.util.FaceRect;

final class FaceRectsListener implements CameraView.RectsListener {
	final Main main;

	FaceRectsListener(Main main) {
		this.main = main;
	}

	@Override
	public final void onRectSizeChanged(int width, int height) {
		if (main.faceSurfaceView != null) {
			main.faceSurfaceView.setPreviewSize(width, height);
		}
	}

	/**
	 * Software-detected rects are converted to Rect; facing 1 is the front camera, so the overlay
	 * can be mirrored.
	 */
	@Override
	public final void onRects(FaceRect[] rects) {
		// An empty rects array yields an empty array, which still clears the faces.
		Rect[] faceRects = new Rect[rects.length];
		boolean frontCamera = 1 == main.cameraView.getCameraFacing();
		for (int i = 0; i < rects.length; i++) {
			// Only each FaceRect's bound is passed on; the rest of the FaceRect is dropped.
			faceRects[i] = rects[i].bound;
		}
		if (main.faceSurfaceView != null) {
			main.faceSurfaceView.setFaces(faceRects, frontCamera, main.isTracking());
		}
	}
}
