package com.galnovio.graphlibray.util;

import android.graphics.Bitmap;

/**
 * Bitmap helpers of the graph screens.
 */
public final class GraphBitmapUtils {

	/**
	 * Recycles the bitmap if there is one and it is not recycled yet.
	 */
	public static void recycleBitmap(Bitmap bitmap) {
		FileUtils.recycleBitmap(bitmap);
	}
}
