package com.iflytek.facedemo.util;

/**
 * Stand-in for iFlytek's face SDK helper. Only the availability switch of the software face
 * engine is here; the stand-in engine (the FaceDetector of the native libraries) is always there.
 */
public final class FaceUtil {
    /** Whether software face detection can be used. */
    public static boolean isEnable = true;

    private FaceUtil() {
    }
}
