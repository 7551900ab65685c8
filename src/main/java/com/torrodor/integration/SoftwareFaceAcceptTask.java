/*
 * Prepares the face camera, stores the face tracking flag and the prompted marker as true, then
 * enables face tracking, in that order.
 */
package com.torrodor.integration;

import com.torrodor.camera.CameraView;

final class SoftwareFaceAcceptTask implements Runnable {
	final Main main;

	SoftwareFaceAcceptTask(Main paramMain) {
		main = paramMain;
	}

	@Override
	public final void run() {
		Main.prepareFaceCamera(main);
		// The flag and prompted marker are stored, so the face mode prompt is not repeated.
		CameraView.setFaceTrackingFlag(main, true);
		CameraView.setFaceTrackingPrompted(main, true);
		Main.enableFaceTracking(main);
	}
}
