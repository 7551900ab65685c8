package com.torrodor.integration;

import android.view.View;

/**
 * Shows the fast video popup and dismisses the current popup window.
 */
final class MoveVideoBackClickListener implements View.OnClickListener {
    final Main this$0;

    MoveVideoBackClickListener(final Main this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onClick(final View view) {
        this.this$0.showFastVideoPopup();
        this.this$0.popupWindow.dismiss();
    }
}
