/*
 * Calls Main.zoomIn with false on every pass while the handler's cameraPolling flag stays true. An
 * interrupt only ends the current sleep early and is printed; the loop goes on until the flag is
 * false.
 */
package com.torrodor.stick;

final class ZoomInRepeatThread extends Thread {
	final DockCommandHandler commandHandler;

	ZoomInRepeatThread(DockCommandHandler handler) {
		super();
		commandHandler = handler;
	}

	@Override
	public final void run() {
		// Repeats about every 50 ms until a command clears cameraPolling.
		while (commandHandler.cameraPolling) {
			Main.zoomIn(commandHandler.main, false);
			try {
				Thread.sleep(50L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
