package com.galnovio.graphlibray.util;

import android.app.Activity;

/**
 * Screen measures of the graph screens.
 */
public final class DisplayHelper {

	/**
	 * The height the content view gets: the screen height, less the status bar unless the window
	 * is full screen or the screen is large.
	 */
	public static int getContentTop(Activity activity) {
		return FileUtils.getContentTop(activity);
	}
}
