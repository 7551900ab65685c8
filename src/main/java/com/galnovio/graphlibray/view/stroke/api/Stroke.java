/*
 * Exposes a stroke's path and its touch state, and lets callers swap its renderer.
 */
package com.galnovio.graphlibray.view.stroke.api;

import android.graphics.Path;
import com.galnovio.graphlibray.view.stroke.pen.TouchState;

public interface Stroke {

	public Path getPath();

	public void setRenderer(Renderer renderer);

	public TouchState getTouchState();
}
