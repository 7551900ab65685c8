package com.torrodor.integration;

import android.widget.PopupWindow;

/**
 * Reopens the fast video popup unless it was dismissed by confirming.
 */
final class MoveVideoDismissListener implements PopupWindow.OnDismissListener {
    final Main this$0;

    MoveVideoDismissListener(final Main this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onDismiss() {
        if (!this.this$0.skipFastVideoReset) {
            this.this$0.showFastVideoPopup();
        }
        // The flag is cleared each time so it applies to one dismiss only.
        this.this$0.skipFastVideoReset = false;
    }
}
