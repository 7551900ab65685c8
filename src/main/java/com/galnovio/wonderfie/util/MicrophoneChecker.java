/*
 * Checks whether the microphone can record by creating a 44.1 kHz stereo 16-bit PCM recorder with
 * the minimum buffer size, starting it, and reporting whether it entered the recording state.
 */
package com.galnovio.wonderfie.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

public final class MicrophoneChecker {

	public static boolean isRecordingSupported() {
		boolean status = true;
		int SAMPLE_RATE = 44100;
		int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
		int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord recorder = new AudioRecord(AudioSource.MIC, SAMPLE_RATE, channelConfig,
				AudioFormat.ENCODING_PCM_16BIT, size);
		try {
			recorder.startRecording();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	    // A failed start is only logged, so this state check alone decides the result.
	    if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING ) {
	        status = false;
	    }
        // Stops and releases the recorder after the check, whatever the outcome.
        try {
            recorder.stop();
            recorder.release();
        } catch (IllegalStateException e) {
        	e.printStackTrace();
        }
        return status;
	}
	
}
