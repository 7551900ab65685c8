/*
 * Reports automatic shots to analytics under Main's stickDevice, with one tracking call per
 * PreviewLifecycle callback. None of the callbacks changes camera or UI state.
 */
package com.torrodor.stick;

import com.torrodor.analytics.AnalyticsTracker;
import com.torrodor.camera.focus.PreviewLifecycle;

/**
 * Same mapping as HardwareAutoShotReporter: start is single, stop is double, release is multi.
 */
final class SoftwareAutoShotReporter implements PreviewLifecycle {
	final Main main;

	SoftwareAutoShotReporter(Main main) {
		this.main = main;
	}

	@Override
	public void onStart() {
		AnalyticsTracker.getInstance().trackTakePicAutoSingle(main.stickDevice);
	}

	@Override
	public void onStop() {
		AnalyticsTracker.getInstance().trackTakePicAutoDouble(main.stickDevice);
	}

	@Override
	public void onRelease() {
		AnalyticsTracker.getInstance().trackTakePicAutoMulti(main.stickDevice);
	}
}
