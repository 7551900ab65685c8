/*
 * Starts a photo through Main.startCountdown for every timer value, zero included.
 * Main.prepareCapture is added in front of it only in the zero case.
 */
package com.torrodor.stick;

final class TimedPhotoTaker implements Runnable {
	final Main main;

	TimedPhotoTaker(Main main) {
		this.main = main;
	}

	@Override
	public final void run() {
		// The extra step runs only when no countdown is set.
		if (main.timerSeconds == 0) {
			Main.prepareCapture(main);
		}
		Main.startCountdown(main);
	}
}
