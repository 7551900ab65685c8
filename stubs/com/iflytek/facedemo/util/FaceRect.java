/*
 * Stand-in for iFlytek's face SDK result (com.iflytek.facedemo.util.FaceRect), which can't be
 * had: one face found, its box in frame pixels.
 */
package com.iflytek.facedemo.util;

import android.graphics.Rect;

public class FaceRect {
    public Rect bound = new Rect();
}
