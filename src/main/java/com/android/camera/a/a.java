package com.android.camera.a;

/**
 * A camera size under its obfuscated name; com.android.camera.util.CameraSize is the same class
 * under its real name. a() is the width and b() the height, in pixels.
 */
public class a {
    private final int width;
    private final int height;

    public a(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final int a() {
        return width;
    }

    public final int b() {
        return height;
    }
}
