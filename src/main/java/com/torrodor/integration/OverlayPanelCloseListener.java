/*
 * Links the overlay's panel-closed callback to Main.refreshRecordState, with no arguments and no
 * other work, so every close triggers exactly one refresh.
 */
package com.torrodor.integration;

import com.torrodor.overlay.OverlayCallbacks;

/**
 * Refreshes the record state once the overlay panel closes.
 */
final class OverlayPanelCloseListener implements OverlayCallbacks.Listener {
    final Main main;

    OverlayPanelCloseListener(final Main main) {
        this.main = main;
    }

    @Override
    public void onPanelClosed() {
        this.main.refreshRecordState();
    }
}
