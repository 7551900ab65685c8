/*
 * Wraps a native tracker through an opaque handle. init gives it a first frame and a RectF, update
 * feeds later frames with a RectF and returns the native boolean result, and release frees the
 * handle. Frames and rectangles cross only as native pointers.
 */
package com.galnovio.tracker;

import org.opencv.core.Mat;

public class KCFTracker {

    private long nativeHandle = 0;

    public KCFTracker() {
        nativeHandle = nativeCreateObject();
    }

    private static native long nativeCreateObject();
    private static native void nativeDestroyObject(long handle);
    private static native void nativeInit(long handle, long ptr, long ptr2, boolean cond);
    private static native boolean nativeUpdate(long handle, long ptr, long ptr2);

    public final void release() {
        nativeDestroyObject(nativeHandle);
        nativeHandle = 0;
    }

    public final void init(Mat mat, RectF rectF) {
        // The final flag is always true from Java.
        nativeInit(nativeHandle, mat.nativeObj, rectF.getNativePtr(), true);
    }

    public final boolean update(Mat mat, RectF rectF) {
        return nativeUpdate(nativeHandle, mat.nativeObj, rectF.getNativePtr());
    }
}
