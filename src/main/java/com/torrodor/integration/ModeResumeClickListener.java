/*
 * Makes a view click reapply Main's mode through applyMode.
 */
package com.torrodor.integration;

import android.view.View;

final class ModeResumeClickListener implements View.OnClickListener {
    final Main main;
    
    /**
     * Only the Main reference is kept; currentMode is read on each click, so later mode changes
     * are picked up.
     */
    ModeResumeClickListener(final Main main) {
        this.main = main;
    }
    
    @Override
    public final void onClick(final View view) {
        // Re-applies the mode already held in currentMode rather than switching to a new one.
        this.main.applyMode(this.main.currentMode);
    }
}
