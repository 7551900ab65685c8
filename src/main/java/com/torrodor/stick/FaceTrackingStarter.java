/*
 * Posted by Main.startRecording one second after a recording start, when face tracking during
 * video is chosen.
 */
package com.torrodor.stick;

final class FaceTrackingStarter implements Runnable {
	final Main main;

	FaceTrackingStarter(Main main) {
		this.main = main;
	}

	@Override
	public final void run() {
		// Starts face tracking whenever this is posted.
		main.startFaceTracking();
	}
}
