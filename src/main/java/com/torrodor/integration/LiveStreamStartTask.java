/*
 * Main.onLiveReady posts this task to the UI handler to switch the screen into live recording. It
 * clears an old live timer, starts the camera's live push on a new thread, marks the record button
 * and tells the dock the orientation, and may schedule automatic face tracking.
 */
package com.torrodor.integration;

import com.torrodor.analytics.FeatureConfig;

final class LiveStreamStartTask implements Runnable {
	final Main main;

	LiveStreamStartTask(Main paramMain) {
		main = paramMain;
	}

	@Override
	public final void run() {
		// A leftover live timer is cancelled and cleared before a new broadcast starts, so old
		// ticks stop.
		if (main.liveTimer != null) {
			main.uiHandler.removeCallbacks(main.liveTimer);
			Main.clearLiveTimer(main);
		}
		// The stream is started off the UI thread, since startLive may block while connecting.
		new Thread(new Runnable() {
			@Override
			public final void run() {
				main.cameraView.startLive(main.liveAction.getStreamConfig());
			}
		}).start();
		main.onRecordingStarted();
		// landscape records only the configuration orientation. checkLandscape below also counts a
		// UI rotation of 90 or 270 as sideways.
		main.landscape = main.isLandscape();
		// Live streams always run at normal speed, so a factor of 1 is stored.
		main.recordSpeedFactor = 1;
		if (Main.checkLandscape(main)) {
			main.deviceManager.onRecordStartLandscape();
			// The record button's plain tag stores 1 for landscape and 2 for portrait.
			main.recordButton.setTag(Integer.valueOf(1));
		} else {
			main.recordButton.setTag(Integer.valueOf(2));
			main.deviceManager.onRecordStartPortrait();
		}
		// Auto face tracking is scheduled only once the camera is ready, delayed by 500 ms.
		if (main.cameraView.isCameraReady()) {
			FeatureConfig.getInstance();
			// startFaceTracking itself also does nothing when tracking is already selected or no
			// dock is connected.
			if ((FeatureConfig.isVideoFaceTrackingAuto()) && (!main.auxController.isActive()) && (main.uiHandler != null)) {
				main.uiHandler.postDelayed(new Runnable() {
					@Override
					public final void run() {
						main.startFaceTracking();
					}
				}, 500L);
			}
		}
	}
}
