package com.torrodor.integration;

/**
 * Runnable wrapper around a Main access call.
 */
final class Main$88 implements Runnable {
    final Main this$0;

    Main$88(final Main this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void run() {
        Main.access$19600(this.this$0);
    }
}
