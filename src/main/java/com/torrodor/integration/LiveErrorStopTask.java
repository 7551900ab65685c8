/*
 * Posted after the user confirms a live error. It stops any recording, asks the stream to stop
 * with a listener that handles no events, and ends the broadcast state.
 */
package com.torrodor.integration;

import com.torrodor.live.LiveStream2;

final class LiveErrorStopTask implements Runnable {
	final Main main;

	LiveErrorStopTask(Main paramMain) {
		main = paramMain;
	}

	@Override
	public final void run() {
		Main.stopLiveRecording(main);
		main.liveAction.stop(new LiveStream2.LiveStreamEmptyListener() {
		});
		main.stopLiveBroadcast();
		// Record state is reset only when recording ran under 180000 ms, which is three minutes.
		if (main.recordElapsedMs < 180000L) {
			main.setRecordState(0);
		}
	}
}
