/*
 * Handles taps on the infrared toggle. Main.toggleInfraredTracking switches tracking off, switches
 * it on, or asks for a remote, and the resulting state is then logged with the device name.
 */
package com.torrodor.integration;

import android.view.View;

import com.torrodor.analytics.AnalyticsTracker;

final class InfraredToggleClickListener implements View.OnClickListener {
    final Main main;
    
    InfraredToggleClickListener(final Main main) {
        this.main = main;
    }
    
    @Override
    public final void onClick(final View view) {
        Main.toggleInfraredTracking(this.main);
        AnalyticsTracker.getInstance();
        // The toggle is reported with the view's selected state as read after the toggleInfraredTracking
        // call.
        AnalyticsTracker.trackToggle(this.main.deviceManager.getDeviceName(), view.isSelected());
    }
}
