package com.torrodor.integration;

import android.view.View;

final class NormalModeClickListener implements View.OnClickListener {
    final Main this$0;

    NormalModeClickListener(final Main this$0) {
        this.this$0 = this$0;
    }

    /**
     * Resets to mode 0 and stops manual and object tracking, but only if they are selected.
     */
    public void onClick(final View view) {
        this.this$0.setMode(0);
        if (this.this$0.manualButton != null && this.this$0.manualButton.isSelected()) {
            this.this$0.stopManualMode();
        }
        if (this.this$0.objectButton != null && this.this$0.objectButton.isSelected()) {
            this.this$0.stopObjectTracking();
        }
    }
}
