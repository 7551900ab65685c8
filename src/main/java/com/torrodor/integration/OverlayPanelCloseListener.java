package com.torrodor.integration;

import com.torrodor.overlay.OverlayCallbacks;

/**
 * Refreshes the record state once the overlay panel closes.
 */
final class OverlayPanelCloseListener implements OverlayCallbacks.Listener {
    final Main this$0;

    OverlayPanelCloseListener(final Main this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onPanelClosed() {
        this.this$0.refreshRecordState();
    }
}
