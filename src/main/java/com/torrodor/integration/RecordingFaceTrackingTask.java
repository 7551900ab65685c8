/*
 * Delayed runnable that reaches Main through its owning RecordingStartTask and starts face
 * tracking; it holds no state of its own.
 */
package com.torrodor.integration;

final class RecordingFaceTrackingTask implements Runnable {
	final RecordingStartTask owner;

	RecordingFaceTrackingTask(RecordingStartTask owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Runs once from the 500 ms delayed post in RecordingStartTask, after the recording setup has
		// finished.
		owner.main.startFaceTracking();
	}
}
