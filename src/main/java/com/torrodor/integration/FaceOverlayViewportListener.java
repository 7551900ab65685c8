/*
 * Keeps both face overlays aligned with the camera preview: on every viewport change, each overlay
 * that exists gets the preview bounds, read afresh for each one.
 */
package com.torrodor.integration;

import com.torrodor.camera.CameraView;

final class FaceOverlayViewportListener implements CameraView.ViewportListener {
	final Main main;

	FaceOverlayViewportListener(Main paramMain) {
		main = paramMain;
	}

	@Override
	public final void onViewportChanged() {
		// Either face overlay may be absent, so each is updated only if present.
		if (main.faceView != null) {
			main.faceView.updatePreview(main.cameraView.getPreviewBounds());
		}
		if (main.faceSurfaceView != null) {
			main.faceSurfaceView.updatePreview(main.cameraView.getPreviewBounds());
		}
	}
}
