/*
 * Main.onDestroy posts this task. It cancels both live poll messages and any pending live timer.
 */
package com.torrodor.integration;

final class LiveCleanupTask implements Runnable {
	final Main main;

	LiveCleanupTask(Main paramMain) {
		main = paramMain;
	}

	@Override
	public final void run() {
		// Runs live cleanup in a deferred task.
		Main.releaseLiveResources(main);
	}
}
