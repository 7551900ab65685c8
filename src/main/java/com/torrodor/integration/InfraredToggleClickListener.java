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
        Main.access$19700(this.main);
        AnalyticsTracker.getInstance();
        // The toggle is reported with the view's selected state as read after the access$19700
        // call.
        AnalyticsTracker.trackToggle(this.main.deviceManager.getDeviceName(), view.isSelected());
    }
}
