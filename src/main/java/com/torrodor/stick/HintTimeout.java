/*
 * Posted by Main.showHint three seconds after a hint appears; a newer hint removes it first.
 */
package com.torrodor.stick;

/**
 * Runnable that only forwards to Main.hideHint.
 */
final class HintTimeout implements Runnable {
    final Main main;

    HintTimeout(Main aThis) {
        this.main = aThis;
    }

    @Override
    public final void run() {
        Main.hideHint(main);
    }
}
