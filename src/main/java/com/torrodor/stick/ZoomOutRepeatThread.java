/*
 * Calls Main.zoomOut with false on every pass while the handler's sensorPolling flag stays true.
 * An interrupt only ends the current sleep early and is printed; the loop goes on until the flag
 * is false.
 */
package com.torrodor.stick;

final class ZoomOutRepeatThread extends Thread {
	final DockCommandHandler commandHandler;

	ZoomOutRepeatThread(DockCommandHandler handler) {
		super();
		commandHandler = handler;
	}

	@Override
	public final void run() {
		// Repeats about every 50 ms until a command clears sensorPolling.
		while (commandHandler.sensorPolling) {
			Main.zoomOut(commandHandler.main, false);
			try {
				Thread.sleep(50L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
