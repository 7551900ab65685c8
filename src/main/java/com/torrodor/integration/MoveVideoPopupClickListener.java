/*
 * Empty onClick body; the held Main is stored but never read by this class.
 */
package com.torrodor.integration;

import android.view.View;

/**
 * Click listener with no action.
 */
final class MoveVideoPopupClickListener implements View.OnClickListener {
    final Main main;

    MoveVideoPopupClickListener(final Main main) {
        this.main = main;
    }

    @Override
    public void onClick(final View view) {
    }
}
