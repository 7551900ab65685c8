/*
 * Holds one shared highlight color, parsed once from an ARGB hex string.
 */
package com.galnovio.graphlibray;

import android.graphics.Color;

public final class Theme {
	public static final int HIGHLIGHT_COLOR = Color.parseColor("#A60081e5");
}
