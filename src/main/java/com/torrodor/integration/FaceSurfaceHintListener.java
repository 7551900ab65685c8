/*
 * Shows or cancels Main's single face hint dialog whenever the surface overlay asks for a hint or
 * withdraws it.
 */
package com.torrodor.integration;

import com.torrodor.camera.FaceSurfaceView;

final class FaceSurfaceHintListener implements FaceSurfaceView.HintListener {
	final Main main;

	FaceSurfaceHintListener(Main paramMain) {
		main = paramMain;
	}

	@Override
	public final void onShowHint() {
		// Shares the hint dialog with FaceViewHintListener.
		main.faceHintDialog.show();
	}

	@Override
	public final void onHideHint() {
		main.faceHintDialog.cancel();
	}
}
