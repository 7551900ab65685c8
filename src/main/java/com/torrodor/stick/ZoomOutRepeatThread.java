package com.torrodor.stick;

final class ZoomOutRepeatThread extends Thread {
	final DockCommandHandler this$1;

	ZoomOutRepeatThread(DockCommandHandler main) {
		super();
		this$1 = main;
	}

	@Override
	public final void run() {
		// Repeats about every 50 ms until a command clears sensorPolling.
		while (this$1.sensorPolling) {
			Main.zoomOut(this$1.main, false);
			try {
				Thread.sleep(50L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
