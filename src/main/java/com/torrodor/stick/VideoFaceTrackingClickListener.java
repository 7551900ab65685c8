/*
 * Toggles video face tracking in Main and then reports to analytics the clicked view's selected
 * state, as read after the toggle.
 */
package com.torrodor.stick;

import android.view.View;

import com.torrodor.analytics.AnalyticsTracker;

class VideoFaceTrackingClickListener implements View.OnClickListener {
	final Main main;

	VideoFaceTrackingClickListener(Main main) {
		this.main = main;
	}

	@Override
	public void onClick(View view) {
		Main.toggleVideoFaceTracking(main);
		AnalyticsTracker.getInstance().trackVideoFaceTracking(
				main.stickDevice, view.isSelected());
	}
}
