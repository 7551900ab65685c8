package com.torrodor.stick;

import com.torrodor.analytics.AnalyticsTracker;

/**
 * Reports the flash mode current at run time, not at posting time.
 */
final class Main$25 implements Runnable {
	final Main main;

	Main$25(Main main) {
		this.main = main;
	}

	@Override
	public void run() {
		AnalyticsTracker.getInstance().trackFlashMode(main.stickDevice,
				main.flashMode);
	}
}
