/*
 * Main.onFaceAppear uses this tracker when the camera's own face detection is active. Mode 501
 * calls onStart, 502 calls onStop and 503 calls onRelease, and each call sends one analytics event
 * with the device name.
 */
package com.torrodor.integration;

import com.torrodor.analytics.AnalyticsTracker;
import com.torrodor.camera.focus.PreviewLifecycle;

/**
 * Reports auto-picture analytics: release logs multi, start logs single, and stop logs double.
 */
final class HardwareAutoShotTracker implements PreviewLifecycle {
	final Main main;

	HardwareAutoShotTracker(Main paramMain) {
		main = paramMain;
	}

	@Override
	public final void onRelease() {
		// The instance that getInstance returns is not kept, because the tracking methods are
		// called statically.
		AnalyticsTracker.getInstance();
		AnalyticsTracker.trackTakePicAutoMulti(main.deviceManager.getDeviceName());
	}

	@Override
	public final void onStart() {
		AnalyticsTracker.getInstance();
		AnalyticsTracker.trackTakePicAutoSingle(main.deviceManager.getDeviceName());
	}

	@Override
	public final void onStop() {
		AnalyticsTracker.getInstance();
		AnalyticsTracker.trackTakePicAutoDouble(main.deviceManager.getDeviceName());
	}
}
