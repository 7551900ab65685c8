/*
 * Receives camera events and routes them to Main. It sets up the flash button when the camera is
 * ready, shows a thumbnail and logs when a file is saved, and saves captured picture or frame
 * bytes.
 */
package com.torrodor.stick;

import android.view.View;

import com.torrodor.analytics.AnalyticsTracker;
import com.torrodor.camera.CameraView;

final class CameraCaptureListener implements CameraView.FaceStateListener {
	final Main main;

	CameraCaptureListener(Main main) {
		this.main = main;
	}

	/**
	 * Facing 1 (front) disables and dims the flash; other facings restore it at full opacity and
	 * visible.
	 */
	@Override
	public final void onCameraReady() {
		if (main.cameraView.getCameraFacing() == 1) {
			main.flashButton.setEnabled(false);
			main.flashButton.setAlpha(0.2F);
			Main.hideFlashButton(main.flashButton);
		} else {
			main.flashButton.setEnabled(true);
			main.flashButton.setAlpha(1.0F);
			main.flashButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onPhotoSavedAt(String folderPath, String fileName) {
		// elapsedTime is in milliseconds and is logged in whole seconds; for example, 12500
		// becomes 12.
		Main.showVideoThumbnail(main, folderPath, fileName, main.elapsedTime);
		AnalyticsTracker.getInstance().trackVideoFastSave(
				main.stickDevice, main.hasPendingCapture,
				(int) (main.elapsedTime / 1000L));
	}

	@Override
	public final void onPictureCaptured(byte[] data) {
		// Pictures and frames share one save path; only the final flag differs, true here and
		// false for frames.
		Main.savePicture(main, data, true);
	}

	@Override
	public final void onFrameCaptured(byte[] data) {
		Main.savePicture(main, data, false);
	}
}
