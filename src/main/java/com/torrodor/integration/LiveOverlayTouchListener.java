/*
 * Dismisses the live overlay that LiveBarClickListener shows for the more button. Every touch
 * event, including each move, performs a click and hides the overlay.
 */
package com.torrodor.integration;

import android.view.MotionEvent;
import android.view.View;

final class LiveOverlayTouchListener implements View.OnTouchListener
{
    final Main main;
    
    LiveOverlayTouchListener(final Main main) {
        this.main = main;
    }
    
    @Override
    public final boolean onTouch(final View view, final MotionEvent motionEvent) {
        view.performClick();
        // Any touch clicks the view and hides the overlay; returning true consumes the touch.
        this.main.liveOverlay.setVisibility(View.GONE);
        return true;
    }
}
