/*
 * Keeps a rectangle's x, y, width and height in a native object rather than in Java fields. Each
 * accessor forwards to a native getter or setter along with the handle. getNativePtr hands that
 * same handle to KCFTracker, so the tracker and this object refer to one native rectangle.
 */
package com.galnovio.tracker;

public class RectF {

    /**
     * Created in the constructor and not reassigned anywhere in this class; no Java-side copy of
     * the coordinates exists.
     */
    private long nativeHandle = 0;

    public RectF() {
        nativeHandle = nativeCreateObject();
    }

    private static native long nativeCreateObject();

    private static native float nativeGetX(long handle);
    /**
     * The native setters return a float that the Java wrappers drop.
     */
    private static native float nativeSetX(long handle, float v);

    private static native float nativeGetY(long handle);
    private static native float nativeSetY(long handle, float v);

    private static native float nativeGetWidth(long handle);
    private static native float nativeSetWidth(long handle, float v);

    private static native float nativeGetHeight(long handle);
    private static native float nativeSetHeight(long handle, float v);

    public final float getX() {
        return nativeGetX(nativeHandle);
    }

    public final void setX(float x) {
        nativeSetX(nativeHandle, x);
    }

    public final float getY() {
        return nativeGetY(nativeHandle);
    }

    public final void setY(float y) {
        nativeSetY(nativeHandle, y);
    }

    public final float getWidth() {
        return nativeGetWidth(nativeHandle);
    }

    public final void setWidth(float width) {
        nativeSetWidth(nativeHandle, width);
    }

    public final float getHeight() {
        return nativeGetHeight(nativeHandle);
    }

    public final void setHeight(float height) {
        nativeSetHeight(nativeHandle, height);
    }

    public final long getNativePtr() {
        return nativeHandle;
    }
}
