/*
 * Shows or cancels the face hint dialog, which Main.initViews creates once, whenever the face view
 * asks for a hint or withdraws it.
 */
package com.torrodor.integration;

import com.torrodor.camera.FaceView;

final class FaceViewHintListener implements FaceView.HintListener {
	final Main main;

	FaceViewHintListener(Main paramMain) {
		main = paramMain;
	}

	@Override
	public final void onShowHint() {
		// The hint dialog is shared with FaceSurfaceHintListener.
		main.faceHintDialog.show();
	}

	@Override
	public final void onHideHint() {
		main.faceHintDialog.cancel();
	}
}
