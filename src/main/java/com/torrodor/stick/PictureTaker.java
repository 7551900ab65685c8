/*
 * Swapping the two calls in run would take the picture before Main.prepareCapture has finished.
 */
package com.torrodor.stick;

/**
 * Runs the shared step first, then takes a normal picture.
 */
final class PictureTaker implements Runnable {
	final Main main;

	PictureTaker(Main main) {
		this.main = main;
	}

	@Override
	public final void run() {
		Main.prepareCapture(main);
		main.cameraView.takePicture();
	}
}
