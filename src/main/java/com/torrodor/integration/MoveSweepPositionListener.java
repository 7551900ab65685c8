package com.torrodor.integration;

import com.torrodor.gimbal.SweepController;

/**
 * Relays sweep positions to the UI thread.
 */
final class MoveSweepPositionListener implements SweepController.PositionListener {
    final Main this$0;
    final int val$index;
    final int val$total;

    MoveSweepPositionListener(final Main this$0, final int val$index, final int val$total) {
        this.this$0 = this$0;
        this.val$index = val$index;
        this.val$total = val$total;
    }

    @Override
    public void onIndex(final int n) {
        this.this$0.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Index 0 handles the start of the sweep, with val$index passed on; total minus 1
                // handles the end.
                if (n == 0) {
                    Main.startMoveVideoRecording(this$0, val$index);
                } else if (n == val$total - 1) {
                    Main.stopMoveVideoRecording(this$0);
                    Main.endMovePointMode(this$0);
                }
            }
        });
    }
}
