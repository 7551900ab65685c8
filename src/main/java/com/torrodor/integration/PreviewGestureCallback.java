/*
 * Gesture handler for the preview. Swipes up and down are ignored, a down event hides the overlay
 * panel, and a long press refreshes Main's fun state when none of the blocking conditions apply.
 */
package com.torrodor.integration;

import android.view.View;

import com.torrodor.analytics.FeatureConfig;
import com.torrodor.gesture.GestureListener;

final class PreviewGestureCallback implements GestureListener.GestureCallback {
	final Main main;

	PreviewGestureCallback(Main paramMain) {
		main = paramMain;
	}

	@Override
	public final void onSwipeDown() {}

	@Override
	public final boolean onDown2() {
		if (main.overlayPanel != null) {
			// 8 is View.GONE. Returning false leaves the gesture unconsumed.
			main.overlayPanel.setVisibility(View.GONE);
		}
		return false;
	}

	@Override
	public final void onLongPress2() {
		// The returned instance is discarded; isFiebotFaceTrackingCustom is read through the
		// class.
		FeatureConfig.getInstance();
		// A long press is ignored while recording, during a running panorama, in an active
		// tracking session, or when custom face tracking is off.
		if ((!FeatureConfig.isFiebotFaceTrackingCustom()) || (main.cameraView.recording) || ((main.panoramaController != null) && (main.panoramaController.isRunning())) || (main.trackingSession != null)) {
			return;
		}
		main.refreshFunState();
	}

	@Override
	public final void onSwipeUp() {}
}
