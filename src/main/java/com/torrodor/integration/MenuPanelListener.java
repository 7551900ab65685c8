/*
 * Connects the popup panel's show and hide callbacks to two separate refresh calls on one shared
 * Main.
 */
package com.torrodor.integration;

import com.torrodor.overlay.PopupPanel;

/**
 * Refreshes infrared state when the popup panel shows or hides.
 */
final class MenuPanelListener implements PopupPanel.PanelListener {
    final Main main;

    MenuPanelListener(final Main main) {
        this.main = main;
    }

    @Override
    public void onHide() {
        // Hiding refreshes tracking while showing refreshes state, so the two callbacks are not
        // interchangeable.
        this.main.refreshInfraredTracking();
    }

    @Override
    public void onShow() {
        this.main.refreshInfraredState();
    }
}
