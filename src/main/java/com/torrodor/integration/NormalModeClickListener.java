/*
 * Returns Main to normal mode from its button. Both stop calls are guarded by null checks, so a
 * layout without a manual or object button skips them, and they run only after mode 0 is set.
 */
package com.torrodor.integration;

import android.view.View;

final class NormalModeClickListener implements View.OnClickListener {
    final Main main;

    NormalModeClickListener(final Main main) {
        this.main = main;
    }

    /**
     * Resets to mode 0 and stops manual and object tracking, but only if they are selected.
     */
    public void onClick(final View view) {
        this.main.setMode(0);
        if (this.main.manualButton != null && this.main.manualButton.isSelected()) {
            this.main.stopManualMode();
        }
        if (this.main.objectButton != null && this.main.objectButton.isSelected()) {
            this.main.stopObjectTracking();
        }
    }
}
