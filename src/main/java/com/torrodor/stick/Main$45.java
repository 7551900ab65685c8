package com.torrodor.stick;

import com.torrodor.ble.BleController;

final class Main$45 implements BleController.ConnectionStateListener {
	final Main main;

	Main$45(Main main) {
		this.main = main;
	}

	@Override
	public final void onStateChanged(int mode) {
		main.stickDevice = main.deviceManager.getDockConnection();
		if (!main.isFinishing() && main.handler != null) {
			main.handler.post(new Main$45$1(this));
		}
	}
}
