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
		Main.access$5900(main);
		AnalyticsTracker.getInstance().trackVideoFaceTracking(
				main.stickDevice, view.isSelected());
	}
}
