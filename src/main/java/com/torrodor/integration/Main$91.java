package com.torrodor.integration;

import android.view.View;

final class Main$91 implements View.OnClickListener {
    final Main main;
    
    Main$91(final Main main) {
        this.main = main;
    }
    
    @Override
    public final void onClick(final View view) {
        // Re-applies the mode already held in currentMode rather than switching to a new one.
        this.main.applyMode(this.main.currentMode);
    }
}
