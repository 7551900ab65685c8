/*
 * Ends a running recording when the camera view reports an encoder failure, through
 * Main.showRecordError, which stops the video and then shows a message.
 */
package com.torrodor.integration;

import com.torrodor.camera.CameraView;
import com.galnovio.media.record.MediaEncoder;

final class EncoderErrorListener implements CameraView.FrameListener {
	final Main main;

	EncoderErrorListener(Main paramMain) {
		main = paramMain;
	}

	@Override
	public final void onEncoderError(MediaEncoder.ErrorCode paramErrorCode, String paramString) {
		// Errors are ignored unless recording is active, and no dialog is shown in mode 4.
		if ((main.cameraView != null) && (main.cameraView.recording)) {
			// The inner null check repeats the outer one, so only currentMode decides here. In
			// mode 4 the recording keeps running, because showRecordError is the call that stops
			// it.
			if ((main.cameraView != null) && (main.currentMode != 4)) {
				Main.showRecordError(main);
			}
			new StringBuilder("errCode :").append(paramErrorCode).append("  msg:").append(paramString);
		}
	}
}
