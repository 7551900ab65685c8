/*
 * Runnable that prepares Main for a capture and then has the camera view take a picture directly.
 */
package com.torrodor.stick;

/**
 * Runs the shared step first, then captures directly.
 */
final class DirectPictureTaker implements Runnable {
	final Main main;

	DirectPictureTaker(Main main) {
		this.main = main;
	}

	@Override
	public final void run() {
		Main.prepareCapture(main);
		main.cameraView.takePictureDirectly();
	}
}
