/*
 * Posted by Main.nextFlashMode after the mode advances, so the analytics event carries the new
 * value and the stick connection.
 */
package com.torrodor.stick;

import com.torrodor.analytics.AnalyticsTracker;

/**
 * Reports the flash mode current at run time, not at posting time.
 */
final class FlashModeReporter implements Runnable {
	final Main main;

	FlashModeReporter(Main main) {
		this.main = main;
	}

	@Override
	public void run() {
		AnalyticsTracker.getInstance().trackFlashMode(main.stickDevice,
				main.flashMode);
	}
}
