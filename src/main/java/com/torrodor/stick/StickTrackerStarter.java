/*
 * Calls start on Main's faceTracker if it is set when this runs. When it is null the run does
 * nothing and is not retried.
 */
package com.torrodor.stick;

/**
 * Starts face tracking only if the tracker exists when this runs.
 */
final class StickTrackerStarter implements Runnable {
	final Main main;

	StickTrackerStarter(Main main) {
		this.main = main;
	}

	@Override
	public final void run() {
		if (main.faceTracker != null) {
			main.faceTracker.start();
		}
	}
}
