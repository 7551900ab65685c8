package com.torrodor.integration;

final class Main$31 implements Runnable {
	final Main main;

	Main$31(Main paramMain) {
		main = paramMain;
	}

	@Override
	public final void run() {
		// Prepares the face camera only, without enabling tracking.
		Main.prepareFaceCamera(main);
	}
}
