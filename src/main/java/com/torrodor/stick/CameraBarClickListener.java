/*
 * Handles the camera screen's buttons and forwards each one to Main: the face tracking toggle, the
 * shutter, the photo and video mode buttons, and the camera switch. What the shutter does depends
 * on Main's state: it stops a running recording, takes a photo when modeIndex is 1, or otherwise
 * starts recording. Every button other than face tracking, shutter and photo mode first cancels
 * stick tracking and clears the face menu.
 */
package com.torrodor.stick;

import android.view.View;

import com.torrodor.analytics.AnalyticsTracker;
import com.torrodor.ui.R;

final class CameraBarClickListener implements View.OnClickListener {
	final Main main;

	CameraBarClickListener(Main main) {
		this.main = main;
	}

	@Override
	public final void onClick(View view) {
		// Dispatches the camera screen buttons by view id.
		int viewID = view.getId();
		if (viewID == R.id.faceTrackButton) {
			/**
			 * ------切换人脸追踪------
			 */
			Main.toggleFaceTracking(main);
			// The logged state is the face button's selection as read after the toggle.
			AnalyticsTracker.getInstance().trackFaceTrackingSwitch(main.stickDevice,
					main.faceButton.isSelected());
		} else if (viewID == R.id.shutterButton) {
			/**
			 * ------拍摄按钮：单拍或者开始录制、结束录制------
			 */
			if (main.cameraView.recording) {
				/**
				 * ------视频停止录制------
				 */
				main.stopStickTracking();
				// The face menu is emptied and the button cleared before recording stops, so the
				// stopped screen keeps no tracking state.
				main.faceMenuPanel.removeAllViews();
				main.faceButton.setSelected(false);
				main.toggleRecording();
			} else if (main.modeIndex == 1) {
				/**
				 * ------照片单拍------
				 */
				Main.takePhoto(main);
				AnalyticsTracker.getInstance().trackTakePic(main.stickDevice,
						main.cameraView.getCameraFacing() == 1);
			} else {
				/**
				 * ------视频开始录制------
				 */
				Main.startRecording(main);
				AnalyticsTracker.getInstance().trackVideo(main.stickDevice,
						main.cameraView.getCameraFacing() == 1);
			}
		} else if (viewID == R.id.photoModeButton) {
			// Switching is done only when not already in photo mode.
			if (main.modeIndex != 1) {
				// toggleMode is called without a target, so it relies on modeIndex not already
				// being 1.
				Main.toggleMode(main);
			}
		} else {
			// Every other button cancels face tracking before acting.
			main.stopStickTracking();
			main.faceMenuPanel.removeAllViews();
			main.faceButton.setSelected(false);
			if (viewID == R.id.switchCameraButton) {
				/**
				 * ------拍照界面切换摄像头(取消人脸追踪)------
				 */
				Main.switchCamera(main);
			}
			// modeIndex 2 is video mode; switching happens only from another mode.
			if (viewID == R.id.videoModeButton) {
				if (main.modeIndex != 2)
					Main.toggleMode(main);
			}
		}
	}
}
