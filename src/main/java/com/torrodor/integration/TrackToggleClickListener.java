/*
 * Click handler that toggles face following on the shared Main and then reports the toggle to
 * analytics, using the device name and the clicked view's selected state.
 */
package com.torrodor.integration;

import android.view.View;

import com.torrodor.analytics.AnalyticsTracker;

final class TrackToggleClickListener implements View.OnClickListener {
    final Main main;
    
    TrackToggleClickListener(final Main main) {
        this.main = main;
    }
    
    @Override
    public final void onClick(final View view) {
        Main.toggleFollowFaces(this.main);
        AnalyticsTracker.getInstance();
        // The toggle is reported with the view's selected state as read after the toggleFollowFaces
        // call.
        AnalyticsTracker.trackToggle(this.main.deviceManager.getDeviceName(), view.isSelected());
    }
}
