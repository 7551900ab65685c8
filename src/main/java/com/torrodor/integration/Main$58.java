package com.torrodor.integration;

import com.torrodor.overlay.OverlayCallbacks;

/**
 * Refreshes the record state once the overlay panel closes.
 */
final class Main$58 implements OverlayCallbacks.Listener {
    final Main this$0;

    Main$58(final Main this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onPanelClosed() {
        this.this$0.refreshRecordState();
    }
}
