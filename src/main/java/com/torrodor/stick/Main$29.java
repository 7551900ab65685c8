package com.torrodor.stick;

/**
 * Runs the shared step first, then captures directly.
 */
final class Main$29 implements Runnable {
	final Main main;

	Main$29(Main main) {
		this.main = main;
	}

	@Override
	public final void run() {
		Main.access$2500(main);
		main.cameraView.takePictureDirectly();
	}
}
