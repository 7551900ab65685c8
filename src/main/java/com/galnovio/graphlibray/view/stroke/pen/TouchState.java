package com.galnovio.graphlibray.view.stroke.pen;

/**
 * Where a stroke's finger is (x, y) and the last point the pen accepted (lastX, lastY), read by
 * the renderers.
 */
public final class TouchState {
	public float x;
	public float y;
	public float lastX;
	public float lastY;
}
