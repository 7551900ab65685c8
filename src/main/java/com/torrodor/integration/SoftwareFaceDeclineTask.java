/*
 * Runnable with one action, Main.prepareFaceCamera; unlike the accept task, no flags are stored.
 */
package com.torrodor.integration;

final class SoftwareFaceDeclineTask implements Runnable {
	final Main main;

	SoftwareFaceDeclineTask(Main paramMain) {
		main = paramMain;
	}

	@Override
	public final void run() {
		// Prepares the face camera only, without enabling tracking.
		Main.prepareFaceCamera(main);
	}
}
