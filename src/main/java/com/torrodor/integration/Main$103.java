package com.torrodor.integration;

final class Main$103 implements Runnable {
	final Main main;

	Main$103(Main paramMain) {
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
