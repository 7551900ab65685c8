package com.torrodor.integration;

final class Main$32 implements Runnable {
	final Main main;

	Main$32(Main paramMain) {
		main = paramMain;
	}

	@Override
	public final void run() {
		// Runs live cleanup in a deferred task.
		Main.releaseLiveResources(main);
	}
}
