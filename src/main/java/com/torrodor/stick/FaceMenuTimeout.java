/*
 * Runnable that hides the face menu of the Main it was built with, whenever it runs.
 */
package com.torrodor.stick;

/**
 * Posts the step so it can run later on the handler.
 */
final class FaceMenuTimeout implements Runnable {
	final Main main;

	FaceMenuTimeout(Main main) {
		this.main = main;
	}

	@Override
	public final void run() {
		Main.hideFaceMenu(main);
	}
}
