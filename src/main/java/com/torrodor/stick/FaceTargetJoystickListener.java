/*
 * Closes the face target editor: confirming first wipes both face overlays and schedules their
 * redraw, while cancelling only brings back the camera controls.
 */
package com.torrodor.stick;

import com.torrodor.overlay.JoystickController;

final class FaceTargetJoystickListener implements JoystickController.JoystickListener {
	final Main main;

	FaceTargetJoystickListener(Main main) {
		this.main = main;
	}

	@Override
	public final void onConfirm() {
		if (main.stickFaceView != null) {
			main.stickFaceView.clear();
			main.stickFaceView.postInvalidate();
		}
		if (main.faceSurfaceView != null) {
			main.faceSurfaceView.clear();
			main.faceSurfaceView.postInvalidate();
		}
		main.showControls();
	}

	@Override
	public final void onCancel() {
		main.showControls();
	}
}
