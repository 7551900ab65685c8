/*
 * Picks a face-tracking path each time the camera preview starts. The order of checks is a stored
 * software-face choice, then software tracking when hardware detection is missing, then the
 * camera's own detection. Every branch returns, so at most one of showFaceSurface,
 * askSoftwareFaceDetection, disableFaceTracking or useCameraFaceDetection runs. None runs when
 * hardware detection is supported but the face view is not GONE.
 */
package com.torrodor.stick;

import android.view.View;

import com.torrodor.analytics.FeatureConfig;
import com.torrodor.camera.CameraView;
import com.iflytek.facedemo.util.FaceUtil;

final class PreviewFaceModeListener implements CameraView.PreviewStateListener {
	final Main main;

	PreviewFaceModeListener(Main main) {
		this.main = main;
	}

	@Override
	public final void onPreviewStarted(boolean faceDetectionSupported) {
		// A saved software-face choice takes priority over hardware support.
		if (FeatureConfig.getInstance().isFaceModeChoice()
				&& CameraView.isSoftwareFaceMode(main)) {
			main.showFaceSurface();
			return;
		}
		// Without hardware face detection, software tracking is used when FaceUtil is enabled,
		// started automatically only if configured.
		if (!faceDetectionSupported) {
			if (FaceUtil.isEnable) {
				if (FeatureConfig.getInstance().isStartSWFaceTrackingAuto()) {
					main.showFaceSurface();
				} else {
					Main.askSoftwareFaceDetection(main);
				}
				return;
			}
			Main.disableFaceTracking(main);
			return;
		}
		// With hardware support, the step runs only while the face view is hidden.
		if (main.stickFaceView.getVisibility() == View.GONE) {
			Main.useCameraFaceDetection(main);
		}
	}
}
