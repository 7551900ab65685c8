/*
 * Defers Main.grabMovePointFrame for the held Main until the runnable is executed.
 */
package com.torrodor.integration;

/**
 * Runnable wrapper around a Main helper call.
 */
final class MovePointCaptureTask implements Runnable {
    final Main main;

    MovePointCaptureTask(final Main main) {
        this.main = main;
    }

    @Override
    public void run() {
        Main.grabMovePointFrame(this.main);
    }
}
