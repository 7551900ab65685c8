/*
 * Back action for the move video popup: Main.showFastVideoPopup runs first, then Main.popupWindow
 * is dismissed; nothing else is changed.
 */
package com.torrodor.integration;

import android.view.View;

/**
 * Shows the fast video popup and dismisses the current popup window.
 */
final class MoveVideoBackClickListener implements View.OnClickListener {
    final Main main;

    MoveVideoBackClickListener(final Main main) {
        this.main = main;
    }

    @Override
    public void onClick(final View view) {
        this.main.showFastVideoPopup();
        this.main.popupWindow.dismiss();
    }
}
