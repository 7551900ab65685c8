/*
 * A Runnable that sends one switch-camera analytics event with the dock connection and Main's
 * switchState, both read when run executes rather than when the task is built.
 */
package com.torrodor.integration;

import com.torrodor.analytics.AnalyticsTracker;

/**
 * Reports the camera switch with the current switchState.
 */
final class CameraSwitchReportTask implements Runnable {
    final Main main;

    CameraSwitchReportTask(final Main main) {
        this.main = main;
    }

    public void run() {
        AnalyticsTracker.getInstance().trackSwitchCamera(this.main.deviceManager.getDockConnection(), this.main.switchState);
    }
}
