/*
 * Starts a recording for the given mode and sets up the record state and timer text, the camera
 * start call, and the timing fields. It also posts the one-second timer, tags the start
 * orientation, notifies the device, and may post a delayed face tracking start. mode is passed to
 * startRecording and also stored as Main.recordSpeedFactor. Hiding the progress indicator is the
 * last step.
 */
package com.torrodor.integration;

import com.torrodor.analytics.FeatureConfig;
import com.torrodor.lib.Preferences;
import com.galnovio.wonderfie.WFApp;

final class RecordingStartTask implements Runnable {
	final Main main;
	final int mode;

	RecordingStartTask(Main paramMain, int paramInt) {
		main = paramMain;
		mode = paramInt;
	}

	@Override
	public final void run() {
		// The record state and timer text are reset first, so the tick task posted below starts
		// from zero.
		main.setRecordState(3);
		main.recordTimeText.setText("00:00:00");
		// The tracking-choice path only applies to mode 1; other modes are sped-up recordings and
		// always start plain.
		if (mode == 1) {
			FeatureConfig.getInstance();
			// The choice prompt is used only when the feature is enabled and the user has picked
			// neither face nor object tracking.
			if ((FeatureConfig.isVideoFaceTrackingChoice()) && (!Preferences.getIsChoiceVideoFaceTracking(main)) && (!Preferences.getIsChoiceVideoObjectTracking(main))) {
				main.cameraView.startRecordingWithTrackingChoice();
			} else {
				main.cameraView.startRecording(mode);
			}
		} else {
			main.cameraView.startRecording(mode);
		}
		main.onRecordingStarted();
		// Start time and speed factor are stored before the timer is posted, so they are already
		// set when its first run comes one second later.
		main.landscape = main.isLandscape();
		main.recordStartTime = System.currentTimeMillis();
		main.recordSpeedFactor = mode;
		// Removing the callback first keeps a single timer running, so repeated starts do not make
		// the clock tick twice.
		main.uiHandler.removeCallbacks(main.timerTask);
		main.uiHandler.postDelayed(main.timerTask, 1000L);
		// The button tag records the start orientation: 1 means landscape, 2 means portrait.
		if (Main.checkLandscape(main)) {
			main.deviceManager.onRecordStartLandscape();
			main.recordButton.setTag(Integer.valueOf(1));
		} else {
			main.recordButton.setTag(Integer.valueOf(2));
			main.deviceManager.onRecordStartPortrait();
		}
		FeatureConfig.getInstance();
		// Face tracking starts automatically unless a tracking choice is still pending or the aux
		// controller already drives the device.
		if (((!FeatureConfig.isVideoFaceTrackingChoice()) || (Preferences.getIsChoiceVideoFaceTracking(main))) && (!main.auxController.isActive()) && (main.uiHandler != null)) {
			// The task goes through uiHandler with a 500 ms delay, so startFaceTracking runs only
			// after this method has returned.
			main.uiHandler.postDelayed(new RecordingFaceTrackingTask(this), 500L);
		}
		WFApp.getInstance().hideProgress();
	}
}
