package com.torrodor.integration;

import com.torrodor.camera.FaceView;

final class Main$39 implements FaceView.FaceTrackingListener {
	final Main main;

	Main$39(Main paramMain) {
		main = paramMain;
	}

	@Override
	public final void onFaceFound() {
		// Face appearance is acted on only while tracking is active.
		if (main.isFaceTrackingActive()) {
			Main.onFaceAppear(main);
		}
	}

	@Override
	public final void onFaceLost() {
		Main.onFaceLost(main);
	}
}
