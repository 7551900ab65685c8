/*
 * Decides the face tracking state each time the camera preview starts. It uses the stored feature
 * choices, the face library switch FaceUtil.isEnable, and the boolean passed by the camera.
 */
package com.torrodor.integration;

import com.torrodor.analytics.FeatureConfig;
import com.torrodor.camera.CameraView;
import com.iflytek.facedemo.util.FaceUtil;

final class PreviewStartListener implements CameraView.PreviewStateListener {
	final Main main;

	PreviewStartListener(Main paramMain) {
		main = paramMain;
	}

	@Override
	public final void onPreviewStarted(boolean paramBoolean) {
		FeatureConfig.getInstance();
		// A stored user choice of face mode takes precedence. Otherwise, without a flag,
		// auto-start settings decide, and a dialog is shown if auto-start is off.
		if ((FeatureConfig.isFaceModeChoice()) && (CameraView.getFaceTrackingFlag(main))) {
			Main.enableFaceTracking(main);
		} else if (!paramBoolean) {
			if (FaceUtil.isEnable) {
				FeatureConfig.getInstance();
				if (FeatureConfig.isStartSWFaceTrackingAuto()) {
					Main.enableFaceTracking(main);
				} else {
					Main.showFaceModeDialog(main);
				}
			} else {
				Main.disableFaceTracking(main);
			}
		} else if (main.faceView.getVisibility() == 8) {
			Main.showFaceTrackingHint(main);
		}
	}
}
