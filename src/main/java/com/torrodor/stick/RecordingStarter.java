/*
 * Switches Main into recording. It shows the started state, starts recording, stamps startTime for
 * the clock to measure from, and stores the camera facing in hasPendingCapture.
 */
package com.torrodor.stick;

/**
 * 开始录像
 */
final class RecordingStarter implements Runnable {
	final Main main;

	RecordingStarter(Main main) {
		this.main = main;
	}

	/**
	 * Recording starts first, then the start time is set, then the clock is re-armed at 1 s;
	 * clearing it first avoids double ticks.
	 */
	@Override
	public final void run() {
		Main.showRecordingStarted(main);
		main.cameraView.startRecording(1);
		main.startTime = System.currentTimeMillis();
		main.hasPendingCapture = Main.getCameraFacing(main);
		main.timerHandler.removeCallbacks(main.clockRunnable);
		main.timerHandler.postDelayed(main.clockRunnable, 1000L);
	}
}
