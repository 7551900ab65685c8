package com.torrodor.integration;

import com.torrodor.analytics.AnalyticsTracker;

/**
 * Reports the camera switch with the current switchState.
 */
final class CameraSwitchReportTask implements Runnable {
    final Main this$0;

    CameraSwitchReportTask(final Main this$0) {
        this.this$0 = this$0;
    }

    public void run() {
        AnalyticsTracker.getInstance().trackSwitchCamera(this.this$0.deviceManager.getDockConnection(), this.this$0.switchState);
    }
}
