package com.torrodor.stick;

import android.view.View;

import com.torrodor.analytics.AnalyticsTracker;

class Main$39 implements View.OnClickListener {
	final Main main;

	Main$39(Main main) {
		this.main = main;
	}

	@Override
	public void onClick(View view) {
		Main.access$5900(main);
		AnalyticsTracker.getInstance().trackVideoFaceTracking(
				main.stickDevice, view.isSelected());
	}
}
