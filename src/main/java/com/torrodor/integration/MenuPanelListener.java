package com.torrodor.integration;

import com.torrodor.overlay.PopupPanel;

/**
 * Refreshes infrared state when the popup panel shows or hides.
 */
final class MenuPanelListener implements PopupPanel.PanelListener {
    final Main this$0;

    MenuPanelListener(final Main this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onHide() {
        this.this$0.refreshInfraredTracking();
    }

    @Override
    public void onShow() {
        this.this$0.refreshInfraredState();
    }
}
