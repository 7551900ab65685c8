/*
 * Stand-in for iFlytek's face SDK helper (com.iflytek.facedemo.util.FaceUtil of its face demo),
 * which can't be had. isEnable says whether software face detection can be used; the stand-in
 * finds faces with the app's own FaceDetector (OpenCV cascade, the largest face), so it is on.
 */
package com.iflytek.facedemo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.galnovio.graphlibray.jni.FaceDetector;

public final class FaceUtil {
    public static boolean isEnable = true;

    private FaceUtil() {
    }

    /** The faces in a picture, in its pixels; none is an empty array. */
    public static FaceRect[] detectFaces(Context context, Bitmap picture) {
        Rect face = FaceDetector.detectLargestFace(context, picture);
        if (face == null) {
            return new FaceRect[0];
        }
        FaceRect rect = new FaceRect();
        rect.bound.set(face);
        return new FaceRect[] {rect};
    }
}
