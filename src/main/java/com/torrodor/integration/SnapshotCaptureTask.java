/*
 * Arms Main.saveNextFrame, then asks cameraView for one frame, in that order, whenever the
 * runnable is executed.
 */
package com.torrodor.integration;

final class SnapshotCaptureTask implements Runnable {
	final Main main;

	SnapshotCaptureTask(Main paramMain) {
		main = paramMain;
	}

	@Override
	public final void run() {
		// The flag makes the next onFrameCaptured save a snapshot instead of the normal picture
		// path; see CameraCaptureListener.
		main.saveNextFrame = true;
		main.cameraView.captureFrame();
	}
}
