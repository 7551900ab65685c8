package com.galnovio.wonderfiedock.dock;

import android.app.Activity;
import android.content.Intent;

/**
 * The way from the app's screens to the dock: the dock connection screen, when the app has one.
 */
public final class DockManager {
	/** The dock connection screen. */
	private static final String CONNECT_ACTIVITY = "com.torrodor.device.Connect";

	private static DockManager instance;

	public static synchronized DockManager getInstance() {
		if (instance == null) {
			instance = new DockManager();
		}
		return instance;
	}

	/**
	 * Opens the dock connection screen over the given one.
	 */
	public void launch(Activity activity) {
		Intent intent = new Intent();
		intent.setClassName(activity, CONNECT_ACTIVITY);
		activity.startActivity(intent);
	}
}
