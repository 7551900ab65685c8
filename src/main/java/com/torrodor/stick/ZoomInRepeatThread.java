package com.torrodor.stick;

final class ZoomInRepeatThread extends Thread {
	final DockCommandHandler this$1;

	ZoomInRepeatThread(DockCommandHandler main) {
		super();
		this$1 = main;
	}

	@Override
	public final void run() {
		// Repeats about every 50 ms until a command clears cameraPolling.
		while (this$1.cameraPolling) {
			Main.zoomIn(this$1.main, false);
			try {
				Thread.sleep(50L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
