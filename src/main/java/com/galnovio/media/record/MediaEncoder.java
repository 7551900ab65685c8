/*
 * Java side of a native media encoder from the HVVideo library, which is loaded when the class is
 * initialized. The native methods do the setup, encoding and control work. The four plain Java
 * methods turn integer codes into enum values and pass them to the single registered listener, and
 * they do nothing while no listener is set.
 */
package com.galnovio.media.record;

public class MediaEncoder {
    private OnRecordListener mOnRecordListener;

    /**
     * Codes arrive as ordinals, so the order of these constants must match the integers passed to
     * abnormal: 1 means ABNORMAL_NETWORK_POOR.
     */
    public enum AbnormalCode {
        ABNORMAL_UNKONWN,
        ABNORMAL_NETWORK_POOR
    }

    public enum ErrorCode {
        ERROR_UNKONWN,
        ERROR_NOT_FOUND_FORMAT,
        ERROR_NOT_FOUND_CODEC,
        ERROR_FAILED_ALLOCATE_MEMORY,
        ERROR_FAILED_CREATE_FILE,
        ERROR_FAILED_WRITE_HEADER,
        ERROR_FAILED_ENCODED,
        ERROR_FAILED_WRITE_FRAME,
        ERROR_FAILED_WRITE_TRAILER
    }

    public interface OnRecordListener {
        void onAbnormal(AbnormalCode abnormalCode);

        void onCancel();

        void onComplete();

        void onError(ErrorCode errorCode, String str);
    }

    public enum WaterMarkPosition {
        WATER_MARK_LEFT_TOP,
        WATER_MARK_RIGHT_TOP,
        WATER_MARK_RIGHT_BOTTOM,
        WATER_MARK_LEFT_BOTTON,
        WATER_MARK_CENTER
    }

    static {
        // Runs once on class initialization; if the library cannot be loaded, UnsatisfiedLinkError
        // is thrown and no method here can be used.
        System.loadLibrary("HVVideo");
    }

    public native void cancel();

    public native void encodeAudio(byte[] data, int i);

    public native void encodeVideo(byte[] data, long j);

    public native String getABI();

    public native int getLeaveSize();

    public native int getMaxLeaveSize();

    public native int init(int i, int i2, int i3, String str, int i4, int i5, int i6, String str2, int i7);

    public native int initWaterMark(String str, int i, int i2, int i3);

    public native void pause(long j);

    public native void resume(long j);

    public native void setVideoRotate(int i);

    public native void stop();

    public void abnormal(int i) {
        if (this.mOnRecordListener != null) {
            // An i outside 0..1 throws ArrayIndexOutOfBoundsException, but only when a listener is
            // set.
            this.mOnRecordListener.onAbnormal(AbnormalCode.values()[i]);
        }
    }

    public void complete() {
        if (this.mOnRecordListener != null) {
            this.mOnRecordListener.onComplete();
        }
    }

    public void error(int i, String str) {
        if (this.mOnRecordListener != null) {
            // Same mapping by ordinal: error(2, msg) reports ERROR_NOT_FOUND_CODEC, and i must lie
            // in 0..8.
            this.mOnRecordListener.onError(ErrorCode.values()[i], str);
        }
    }

    public void onCancel() {
        if (this.mOnRecordListener != null) {
            this.mOnRecordListener.onCancel();
        }
    }

    public void setOnRecordListener(OnRecordListener onRecordListener) {
        this.mOnRecordListener = onRecordListener;
    }
}
