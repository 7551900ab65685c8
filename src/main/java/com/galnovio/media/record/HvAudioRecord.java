/*
 * Captures stereo 16-bit PCM from the microphone at a given sample rate and streams it to a
 * listener. start spawns a thread that starts the recorder and then loops, reading one
 * minimum-size chunk at a time and passing a copy to the listener. pause ends the loop and stops
 * the recorder but keeps it, so start can resume capture; stop also releases it.
 */
package com.galnovio.media.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class HvAudioRecord {
    private OnAudioRecordListener mOnRecordListener;
    private boolean mRecording = false;
    private AudioRecord mAudioRecord;
    private int mAudioBufferSize;
    private Thread mRecordThread;
    /**
     * Reused for every read; its length is the minimum buffer size computed in the constructor.
     */
    private byte[] mAudioBuffer;

    private class RecordSound implements Runnable {
        private RecordSound() {
        }

        @Override
        public void run() {
            AudioRecord recorder = HvAudioRecord.this.mAudioRecord;
            if (recorder != null) {
                try {
                    recorder.startRecording();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            // mRecording is the only way out of the loop; pause clears it from the caller's
            // thread.
            while (HvAudioRecord.this.mRecording) {
                AudioRecord audioRecord = HvAudioRecord.this.mAudioRecord;
                if (audioRecord != null) {
                    try {
                        // read can return fewer bytes than the buffer holds, or a negative error
                        // code; the value is passed on unchanged as size, so listeners must check
                        // it.
                        int read = audioRecord.read(HvAudioRecord.this.mAudioBuffer, 0, HvAudioRecord.this.mAudioBufferSize);
                        // The listener gets its own copy because the next read overwrites
                        // mAudioBuffer.
                        byte[] data = (byte[]) HvAudioRecord.this.mAudioBuffer.clone();
                        if (HvAudioRecord.this.mOnRecordListener != null) {
                            HvAudioRecord.this.mOnRecordListener.onRecord(data, read);
                        }
                    } catch (IllegalStateException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }
    }

    public interface OnAudioRecordListener {
        void onRecord(byte[] data, int size);
    }

    /**
     * i is the sample rate in Hz. The recorder's internal buffer is ten times the minimum: a
     * minimum of 3528 bytes gives 35280. The rate must be supported, because an error value from
     * getMinBufferSize is negative and cannot size the array.
     */
    public HvAudioRecord(int i) {
        this.mAudioBufferSize = AudioRecord.getMinBufferSize(i, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        this.mAudioBuffer = new byte[this.mAudioBufferSize];
        this.mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, i, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, this.mAudioBufferSize * 10);
    }

    public boolean isRecording() {
        return this.mRecording;
    }

    /**
     * Does nothing unless a thread was started; the recorder is stopped but kept, so a later start
     * calls startRecording on it again.
     */
    public void pause() {
        if (this.mRecordThread != null) {
            this.mRecording = false;
            this.mRecordThread = null;
            try {
                this.mAudioRecord.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public void setOnRecordListener(OnAudioRecordListener onAudioRecordListener) {
        this.mOnRecordListener = onAudioRecordListener;
    }

    public void start() {
        if (this.mRecordThread == null) {
            this.mRecording = true;
            this.mRecordThread = new Thread(new RecordSound());
            this.mRecordThread.start();
        }
    }

    /**
     * After release mAudioRecord is null, and the recording loop skips reads while it stays null.
     */
    public void stop() {
        pause();
        if (this.mAudioRecord != null) {
            try {
                this.mAudioRecord.stop();
                this.mAudioRecord.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            this.mAudioRecord = null;
        }
    }
}
