/*
 * Turns sweep position indices into move video actions on Main's UI handler. The recording starts
 * at the first position and is stopped at the last, which also ends move point mode. index is only
 * forwarded to startMoveVideoRecording; total sets which position counts as last.
 */
package com.torrodor.integration;

import com.torrodor.gimbal.SweepController;

/**
 * Relays sweep positions to the UI thread.
 */
final class MoveSweepPositionListener implements SweepController.PositionListener {
    final Main main;
    final int index;
    final int total;

    MoveSweepPositionListener(final Main main, final int index, final int total) {
        this.main = main;
        this.index = index;
        this.total = total;
    }

    @Override
    public void onIndex(final int n) {
        // Each callback posts its own runnable, so the checks run later on the UI thread;
        // positions between the two ends do nothing.
        this.main.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Index 0 handles the start of the sweep, with index passed on; total minus 1
                // handles the end.
                if (n == 0) {
                    Main.startMoveVideoRecording(main, index);
                } else if (n == total - 1) {
                    Main.stopMoveVideoRecording(main);
                    Main.endMovePointMode(main);
                }
            }
        });
    }
}
