/*
 * Empty onClick body; the held Main is never read.
 */
package com.torrodor.integration;

import android.view.View;

/**
 * Click listener with no action.
 */
final class OverlayPanelClickListener implements View.OnClickListener {
    final Main main;

    OverlayPanelClickListener(final Main main) {
        this.main = main;
    }

    @Override
    public void onClick(final View view) {
    }
}
