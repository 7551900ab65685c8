package com.torrodor.integration;

import com.torrodor.panorama.PanoramaController;
import com.torrodor.ui.R;

/**
 * Tells the user when a panorama is cut short.
 */
final class PanoramaInterruptListener implements PanoramaController.Listener {
    final Main this$0;

    PanoramaInterruptListener(final Main this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onPanoramaInterrupted() {
        // The callback may come from another thread, so the dialog is posted to the main handler,
        // and only while the activity is still alive.
        if (!this$0.isFinishing() && this$0.mainHandler != null) {
            this$0.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    this$0.showToastDialog(this$0.getString(R.string.Stop), this$0.getString(R.string.Interrupt_Panorama), -1);
                }

            });
        }
    }
}
