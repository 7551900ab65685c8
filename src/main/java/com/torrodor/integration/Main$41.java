package com.torrodor.integration;

import com.torrodor.analytics.AnalyticsTracker;
import com.torrodor.camera.focus.PreviewLifecycle;

/**
 * Same analytics mapping as Main$36.
 */
final class Main$41 implements PreviewLifecycle {
	final Main main;

	Main$41(Main paramMain) {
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
