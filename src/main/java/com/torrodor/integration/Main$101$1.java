package com.torrodor.integration;

final class Main$101$1 implements Runnable {
	final Main$101 owner;

	Main$101$1(Main$101 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Runs once from the 500 ms delayed post in Main$101, after the recording setup has
		// finished.
		owner.main.startFaceTracking();
	}
}
