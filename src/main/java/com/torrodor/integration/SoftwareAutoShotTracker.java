/*
 * Reports auto-shot analytics at preview lifecycle points, using the device name from Main's
 * deviceManager. onStart logs the single event, onStop the double event and onRelease the multi
 * event. Each getInstance result is discarded, since the tracking calls are static.
 */
package com.torrodor.integration;

import com.torrodor.analytics.AnalyticsTracker;
import com.torrodor.camera.focus.PreviewLifecycle;

/**
 * Same analytics mapping as HardwareAutoShotTracker.
 */
final class SoftwareAutoShotTracker implements PreviewLifecycle {
	final Main main;

	SoftwareAutoShotTracker(Main paramMain) {
		main = paramMain;
	}

	@Override
	public final void onRelease() {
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
