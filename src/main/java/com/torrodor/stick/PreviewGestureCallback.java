/*
 * Maps preview gestures onto Main actions. Swipes toggle the capture mode and onLongPress2 hides
 * the controls, but only while no recording runs.
 */
package com.torrodor.stick;

import com.torrodor.analytics.FeatureConfig;
import com.torrodor.gesture.GestureListener;

final class PreviewGestureCallback implements GestureListener.GestureCallback {
	final Main main;

	PreviewGestureCallback(Main main) {
		this.main = main;
	}

	@Override
	public final void onSwipeDown() {
		// Each swipe is blocked at one end: down toggles unless modeIndex is 2, and up unless it
		// is 1. In mode 1, for example, only a swipe down toggles.
		if (!main.cameraView.recording
				&& main.modeIndex != 2) {
			Main.toggleMode(main);
		}
	}

	@Override
	public final boolean onDown2() {
		return false;
	}

	@Override
	public final void onLongPress2() {
		if (FeatureConfig.getInstance().isStickFaceTrackingCustom()
				&& !main.cameraView.recording) {
			main.hideControls();
		}
	}

	@Override
	public final void onSwipeUp() {
		if (!main.cameraView.recording
				&& main.modeIndex != 1) {
			Main.toggleMode(main);
		}
	}
}
