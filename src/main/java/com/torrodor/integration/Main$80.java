package com.torrodor.integration;

import android.view.View;

/**
 * Click listener with no action.
 */
final class Main$80 implements View.OnClickListener {
    final Main this$0;

    Main$80(final Main this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onClick(final View view) {
    }
}
