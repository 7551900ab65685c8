package com.torrodor.stick;

final class Main$34$2 extends Thread {
	final Main$34 this$1;

	Main$34$2(Main$34 main) {
		super();
		this$1 = main;
	}

	@Override
	public final void run() {
		// Repeats about every 50 ms until a command clears sensorPolling.
		while (this$1.sensorPolling) {
			Main.access$9600(this$1.main, false);
			try {
				Thread.sleep(50L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
