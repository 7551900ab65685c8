/*
 * Reacts to an interrupted panorama by showing a toast dialog with the Stop string as title and
 * the Interrupt_Panorama string as message.
 */
package com.torrodor.integration;

import com.torrodor.panorama.PanoramaController;
import com.torrodor.ui.R;

/**
 * Tells the user when a panorama is cut short.
 */
final class PanoramaInterruptListener implements PanoramaController.Listener {
    final Main main;

    PanoramaInterruptListener(final Main main) {
        this.main = main;
    }

    @Override
    public void onPanoramaInterrupted() {
        // The callback may come from another thread, so the dialog is posted to the main handler,
        // and only while the activity is still alive.
        if (!main.isFinishing() && main.mainHandler != null) {
            main.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Both strings are resolved inside the posted runnable, at show time, and -1
                    // is passed through to showToastDialog unchanged.
                    main.showToastDialog(main.getString(R.string.Stop), main.getString(R.string.Interrupt_Panorama), -1);
                }

            });
        }
    }
}
