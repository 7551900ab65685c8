/*
 * Mirrors the shutter countdown in Main's status text. onStart shows the configured timer value.
 * Each tick plays a beep and updates the number on the UI thread. onFinish prepares the capture
 * and hides the text.
 */
package com.torrodor.stick;

import android.view.View;

import com.torrodor.camera.ShutterController;

/**
 * Drives the on-screen countdown text for the shutter timer.
 */
final class CountdownTextListener implements ShutterController.CountdownListener {
    final Main main;

    CountdownTextListener(Main aThis) {
        this.main = aThis;
    }

    @Override
    public final void onStart() {
        // Starts from the configured timer value, so the first number appears before any tick
        // arrives.
        main.statusText.setText(String.valueOf(main.timerSeconds));
        main.statusText.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onTick(final int seconds) {
        // Ticks may arrive off the UI thread, so the view update is posted to it.
        main.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                // The beep plays on every tick, including ticks of zero or below that leave the
                // text unchanged.
                Main.playCountdownBeep(main, main.statusText, seconds);
                // A tick of zero or less leaves the last number shown; onFinish clears it.
                if (seconds > 0) {
                    main.statusText.setText("" + seconds);
                }
            }
        });
    }

    @Override
    public final void onFinish() {
        // Capture preparation runs before the text is cleared and hidden.
        Main.prepareCapture(main);
        main.statusText.setText("");
        main.statusText.setVisibility(View.GONE);
    }
}
