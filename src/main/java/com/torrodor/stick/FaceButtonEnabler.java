/*
 * Hands the face button's enable step over as a Runnable that is bound to one Main instance.
 */
package com.torrodor.stick;

/**
 * Runnable that only forwards to Main.enableFaceButton.
 */
final class FaceButtonEnabler implements Runnable {
    final Main main;

    FaceButtonEnabler(Main aThis) {
        this.main = aThis;
    }

    @Override
    public final void run() {
        Main.enableFaceButton(main);
    }
}
