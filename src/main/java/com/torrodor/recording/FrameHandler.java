/*
 * Runs each queued message on the encoder thread's looper. It counts the message in the recorder's
 * DataCollect, then encodes the message's byte[] payload. The timestamp is in milliseconds since
 * the recorder's startTime.
 */
package com.torrodor.recording;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class FrameHandler extends Handler {

	final VideoRecorder recorder;

	FrameHandler(VideoRecorder recorder, final Looper looper) {
		super(looper);
		this.recorder = recorder;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		long timestamp = System.currentTimeMillis();
		recorder.dataCollect.add();
		recorder.encodeVideo(
				(byte[])msg.obj,
				timestamp - recorder.startTime
				);
	}
}
