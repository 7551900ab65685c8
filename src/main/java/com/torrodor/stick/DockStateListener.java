/*
 * On each dock connection state change, Main.stickDevice is refreshed at once. A DockStateUpdater
 * is then posted to Main's handler, unless Main is finishing or has no handler.
 */
package com.torrodor.stick;

import com.torrodor.ble.BleController;

final class DockStateListener implements BleController.ConnectionStateListener {
	final Main main;

	DockStateListener(Main main) {
		this.main = main;
	}

	@Override
	public final void onStateChanged(int mode) {
		main.stickDevice = main.deviceManager.getDockConnection();
		if (!main.isFinishing() && main.handler != null) {
			main.handler.post(new DockStateUpdater(this));
		}
	}
}
