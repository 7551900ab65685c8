package com.torrodor.integration;

import com.torrodor.camera.FaceView;

final class Main$38 implements FaceView.HintListener {
	final Main main;

	Main$38(Main paramMain) {
		main = paramMain;
	}

	@Override
	public final void onShowHint() {
		// The hint dialog is shared with Main$44.
		main.faceHintDialog.show();
	}

	@Override
	public final void onHideHint() {
		main.faceHintDialog.cancel();
	}
}
