/*
 * Receives camera events and sends each capture to the matching save routine on Main, then tells
 * the device manager that a capture was saved. Video saves are also reported to analytics with the
 * recorded length. Frame captures are split between a one-shot snapshot and a picture saved after
 * Main.resetFaceState. Camera switches post a flash-button refresh on the main handler.
 */
package com.torrodor.integration;

import com.torrodor.analytics.AnalyticsTracker;
import com.torrodor.camera.CameraView;

final class CameraCaptureListener implements CameraView.FaceStateListener {
	final Main main;

	CameraCaptureListener(Main paramMain) {
		main = paramMain;
	}

	@Override
	public final void onCameraSwitched() {
		// Posting is skipped while finishing, because the UI update would touch views that are
		// being torn down.
		if (!main.isFinishing()) {
			main.mainHandler.post(new FlashButtonRefreshTask(this));
		}
	}

	@Override
	public final void onVideoSaved(String paramString1, String paramString2) {
		// recordElapsedMs is read here and again below, so the save and the analytics call use the
		// same duration.
		Main.saveVideo(main, paramString1, paramString2, main.recordElapsedMs);
		// A speed factor of 1 is logged as a normal save; other values are logged as fast saves.
		// Duration is in whole seconds, so 2500 ms becomes 2.
		if (main.recordSpeedFactor == 1) {
			AnalyticsTracker.getInstance();
			AnalyticsTracker.trackVideoSave(main.deviceManager.getDeviceName(), main.landscape, (int) (main.recordElapsedMs / 1000L));
		} else {
			AnalyticsTracker.getInstance();
			AnalyticsTracker.trackVideoFastSave(main.deviceManager.getDeviceName(), main.recordSpeedFactor, (int) (main.recordElapsedMs / 1000L));
		}
		main.deviceManager.onCaptureSaved();
	}

	@Override
	public final void onPictureTaken(byte[] paramArrayOfByte) {
		// Still pictures pass false to savePicture, while frame captures pass true. onCaptureSaved
		// follows only this path and video saves, never a frame capture.
		Main.savePicture(main, paramArrayOfByte, false);
		main.deviceManager.onCaptureSaved();
	}

	@Override
	public final void onFrameCaptured(byte[] paramArrayOfByte) {
		// The one-shot flag is set by SnapshotCaptureTask; it is cleared before saving, so only one frame
		// becomes a snapshot.
		if (main.saveNextFrame) {
			main.saveNextFrame = false;
			Main.saveSnapshot(main, paramArrayOfByte);
		} else {
			Main.resetFaceState(main);
			Main.savePicture(main, paramArrayOfByte, true);
		}
	}
}
