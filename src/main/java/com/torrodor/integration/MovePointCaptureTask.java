package com.torrodor.integration;

/**
 * Runnable wrapper around a Main helper call.
 */
final class MovePointCaptureTask implements Runnable {
    final Main this$0;

    MovePointCaptureTask(final Main this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void run() {
        Main.grabMovePointFrame(this.this$0);
    }
}
