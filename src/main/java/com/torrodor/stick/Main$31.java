package com.torrodor.stick;

import android.hardware.Camera;

import com.torrodor.camera.CameraView;

/**
 * 相机预览时，发送人脸信息
 */
final class Main$31 implements CameraView.FacesListener {
	final Main main;

	Main$31(Main main) {
		this.main = main;
	}

	@Override
	public final void onFaces(Camera.Face[] faces) {
		if (main.stickFaceView != null) {
			main.stickFaceView.setFaces(faces, main.isTracking());
		}
	}
}
