package com.android.camera.util;

/**
 * A picture or video size, width by height in pixels; its accessors keep the obfuscated names a()
 * (width) and b() (height) the callers use.
 */
public class CameraSize extends com.android.camera.a.a {
    public CameraSize(int width, int height) {
        super(width, height);
    }
}
