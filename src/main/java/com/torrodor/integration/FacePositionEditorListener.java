/*
 * Closes the face position editor that Main.refreshFunState opens. Cancel only hides the joystick
 * and restores the toolbar; confirm first clears both face overlays and resets the shutter
 * controller.
 */
package com.torrodor.integration;

import com.torrodor.overlay.JoystickController;

final class FacePositionEditorListener implements JoystickController.JoystickListener {
	final Main main;

	FacePositionEditorListener(Main paramMain) {
		main = paramMain;
	}

	@Override
	public final void onCancel() {
		main.showFunPanel();
	}

	@Override
	public final void onConfirm() {
		// Overlays and the aux controller are reset before the panel is shown again.
		if (main.faceView != null) {
			main.faceView.clear();
		}
		if (main.faceSurfaceView != null) {
			main.faceSurfaceView.clear();
			// postInvalidate asks the surface overlay to redraw, so the faces that were just
			// cleared disappear from the screen.
			main.faceSurfaceView.postInvalidate();
		}
		if (main.auxController != null) {
			main.auxController.reset();
		}
		main.showFunPanel();
	}
}
