package com.torrodor.stick;

final class Main$38 implements Runnable {
	final Main main;

	Main$38(Main main) {
		this.main = main;
	}

	@Override
	public final void run() {
		// Starts face tracking whenever this is posted.
		main.startFaceTracking();
	}
}
