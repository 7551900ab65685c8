/*
 * Forwards the face view's found and lost events to Main. A lost face always clears the pending
 * face shot, so the next face found may count down again.
 */
package com.torrodor.integration;

import com.torrodor.camera.FaceView;

final class FaceFoundListener implements FaceView.FaceTrackingListener {
	final Main main;

	FaceFoundListener(Main paramMain) {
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
