package com.torrodor.stick;

/**
 * Runnable that only forwards to Main.access$6600.
 */
final class Main$6 implements Runnable {
    final Main main;

    Main$6(Main aThis) {
        this.main = aThis;
    }

    @Override
    public final void run() {
        Main.access$6600(main);
    }
}
