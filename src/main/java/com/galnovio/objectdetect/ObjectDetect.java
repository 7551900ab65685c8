/*
 * Java wrapper around a native object detector held through a raw handle. The static block loads
 * the opencv_java3, openblas and HvObjDetect libraries. The constructor creates the native
 * instance from a width and height, detect passes an OpenCV Mat and a MatOfRect by their native
 * pointers, and release frees the instance and zeroes the handle.
 */
package com.galnovio.objectdetect;

import com.galnovio.loader.NativeLibLoader;

import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;

public class ObjectDetect {

    private long nativeHandle = 0;

    static {
        // Runs once when the class loads, before any native method can be called, loading the
        // three libraries in this order.
        NativeLibLoader.loadLibrary("opencv_java3");
        NativeLibLoader.loadLibrary("openblas");
        NativeLibLoader.loadLibrary("HvObjDetect");
    }

    public ObjectDetect(int width, int height) {
        nativeHandle = nativeCreateObject(width, height, 40);
    }

    private static native long nativeCreateObject(int width, int height, int group);
    private static native void nativeDestroyObject(long handle);
    private static native void nativeDetect(long handle, long ptr, long rst);

    public final void release() {
        nativeDestroyObject(nativeHandle);
        nativeHandle = 0;
    }

    public final void detect(Mat mat, MatOfRect result) {
        nativeDetect(nativeHandle, mat.nativeObj, result.nativeObj);
    }
}
