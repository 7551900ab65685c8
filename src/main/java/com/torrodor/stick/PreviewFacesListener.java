package com.torrodor.stick;

import android.hardware.Camera;

import com.torrodor.camera.CameraView;

/**
 * 相机预览时，发送人脸信息
 */
final class PreviewFacesListener implements CameraView.FacesListener {
	final Main main;

	PreviewFacesListener(Main main) {
		this.main = main;
	}

	@Override
	public final void onFaces(Camera.Face[] faces) {
		if (main.stickFaceView != null) {
			main.stickFaceView.setFaces(faces, main.isTracking());
			// Tells the view the camera's facing (no dock follows through it).
			main.stickFaceView.follow(null, main.cameraView);
		}
	}
}
