/*
 * On popup dismissal, falls back to the fast video popup unless Main.skipFastVideoReset is true,
 * which the move video start listener sets just before it dismisses.
 */
package com.torrodor.integration;

import android.widget.PopupWindow;

/**
 * Reopens the fast video popup unless it was dismissed by confirming.
 */
final class MoveVideoDismissListener implements PopupWindow.OnDismissListener {
    final Main main;

    MoveVideoDismissListener(final Main main) {
        this.main = main;
    }

    @Override
    public void onDismiss() {
        if (!this.main.skipFastVideoReset) {
            this.main.showFastVideoPopup();
        }
        // The flag is cleared each time so it applies to one dismiss only.
        this.main.skipFastVideoReset = false;
    }
}
