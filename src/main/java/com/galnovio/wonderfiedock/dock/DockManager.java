package com.galnovio.wonderfiedock.dock;

import android.app.Activity;
import android.content.Intent;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfiedock.gui.DockListActivity;
import com.torrodor.util.ProductPrefs;

/**
 * The way from the app's screens to the dock: the launcher registers the dock connection screen
 * and the first screen, attach opens the first screen, and launch(Activity) opens the dock
 * connection screen, when the app has one.
 */
public final class DockManager {
	/** The dock connection screen, when none is registered. */
	private static final String CONNECT_ACTIVITY = "com.torrodor.device.Connect";

	private static DockManager instance;

	private Class<? extends Activity> connectClass;
	private Class<? extends Activity> firstScreen;

	public static synchronized DockManager getInstance() {
		if (instance == null) {
			// synchronized, so two threads calling at once still share one instance.
			instance = new DockManager();
		}
		return instance;
	}

	/** The dock connection screen that launch(Activity) opens. */
	public void register(Class<? extends Activity> connect) {
		// Null makes launch fall back to CONNECT_ACTIVITY.
		connectClass = connect;
	}

	/** The screen that attach opens. */
	public void launch(Class<? extends Activity> screen) {
		firstScreen = screen;
	}

	/** Opens the first screen from the launcher (which then finishes). */
	public void attach(Activity activity) {
		if (firstScreen != null) {
			// With no first screen set, nothing opens.
			activity.startActivity(new Intent(activity, firstScreen));
		}
	}

	/**
	 * Opens the dock connection screen over the given one, or the dock picker first while no dock
	 * model is chosen (the connection screen only takes the chosen model's docks).
	 */
	public void launch(Activity activity) {
		Intent intent = new Intent();
		// An empty choice opens the picker first. showDock(activity, name) saves the name before
		// calling here, so it goes straight on unless the name is empty.
		if (ProductPrefs.getChoiceProduct(activity).isEmpty()) {
			intent.setClass(activity, DockListActivity.class);
		} else if (connectClass != null) {
			intent.setClass(activity, connectClass);
		} else {
			// The class is looked up in this app's own package. If no such activity is declared,
			// startActivity throws ActivityNotFoundException.
			intent.setClassName(activity, CONNECT_ACTIVITY);
		}
		activity.startActivity(intent);
	}

	/**
	 * Opens the dock picker, where the user chooses a dock model.
	 */
	public void showDock(BaseActivity activity) {
		activity.launchActivity(DockListActivity.class);
	}

	/**
	 * Chooses the named dock model (a product name such as "Genie_Hv", "A-Fu", "Fiebot") and
	 * opens the dock connection screen for it.
	 */
	public void showDock(BaseActivity activity, String dockName) {
		ProductPrefs.saveChoiceProduct(activity, dockName);
		launch(activity);
	}
}
