package com.torrodor.integration;

import android.view.View;

/**
 * Click listener with no action.
 */
final class MoveVideoPopupClickListener implements View.OnClickListener {
    final Main this$0;

    MoveVideoPopupClickListener(final Main this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onClick(final View view) {
    }
}
