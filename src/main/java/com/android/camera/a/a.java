package com.android.camera.a;

/**
 * A picture or video size, under the name the settings screens use for it; the same class as
 * com.android.camera.util.CameraSize, which extends it. a() is the width, b() the height.
 */
public class a {
    private final int width;
    private final int height;

    public a(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The width. */
    public final int a() {
        return width;
    }

    /** The height. */
    public final int b() {
        return height;
    }
}
