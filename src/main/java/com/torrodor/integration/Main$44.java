package com.torrodor.integration;

import com.torrodor.camera.FaceSurfaceView;

final class Main$44 implements FaceSurfaceView.HintListener {
	final Main main;

	Main$44(Main paramMain) {
		main = paramMain;
	}

	@Override
	public final void onShowHint() {
		// Shares the hint dialog with Main$38.
		main.faceHintDialog.show();
	}

	@Override
	public final void onHideHint() {
		main.faceHintDialog.cancel();
	}
}
