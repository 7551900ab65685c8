/*
 * Forwards each batch of detected camera faces to faceView.showFaces with Main.isZoomAvailable. It
 * then calls faceView.follow with Main.faceDock and the camera view, always in that order.
 */
package com.torrodor.integration;

import android.hardware.Camera;

import com.torrodor.camera.CameraView;

final class PreviewFacesListener implements CameraView.FacesListener {
	final Main main;

	PreviewFacesListener(Main paramMain) {
		main = paramMain;
	}

	@Override
	public final void onFacesDetected(Camera.Face[] paramArrayOfFace) {
		// The face view may be absent; detections are dropped then.
		if (main.faceView != null) {
			main.faceView.showFaces(paramArrayOfFace, main.isZoomAvailable());
			main.faceView.follow(main.faceDock(), main.cameraView);
		}
	}
}
