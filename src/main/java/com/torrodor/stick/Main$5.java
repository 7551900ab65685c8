package com.torrodor.stick;

/**
 * Runnable that only forwards to Main.access$3600.
 */
final class Main$5 implements Runnable {
    final Main main;

    Main$5(Main aThis) {
        this.main = aThis;
    }

    @Override
    public final void run() {
        Main.access$3600(main);
    }
}
