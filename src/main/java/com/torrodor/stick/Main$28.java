package com.torrodor.stick;

/**
 * Runs the shared step first, then takes a normal picture.
 */
final class Main$28 implements Runnable {
	final Main main;

	Main$28(Main main) {
		this.main = main;
	}

	@Override
	public final void run() {
		Main.access$2500(main);
		main.cameraView.takePicture();
	}
}
