package com.android.camera.util;

/**
 * A picture or video size, width by height. The settings screens name the same class
 * com.android.camera.a.a, so a CameraSize is one.
 */
public class CameraSize extends com.android.camera.a.a {
    public CameraSize(int width, int height) {
        super(width, height);
    }
}
