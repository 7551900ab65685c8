package com.torrodor.stick;

/**
 * Runnable that only forwards to Main.access$6600.
 */
final class HintTimeout implements Runnable {
    final Main main;

    HintTimeout(Main aThis) {
        this.main = aThis;
    }

    @Override
    public final void run() {
        Main.access$6600(main);
    }
}
