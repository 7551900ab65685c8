/*
 * Runs on Main's handler after a dock state change. It restarts the BLE scan, points the scanner
 * at the dock's device and clears the picker's connected device. When stickDevice reports not
 * connected, it also clears the auto button, resets the UI, cancels any pending action and
 * dismisses the orientation dialog.
 */
package com.torrodor.stick;

import com.torrodor.dialog.DialogHelper;
import com.torrodor.ui.R;

final class DockStateUpdater implements Runnable {
	final DockStateListener listener;

	DockStateUpdater(DockStateListener listener) {
		this.listener = listener;
	}

	@Override
	public final void run() {
		listener.main.startBleScan();
		if (listener.main.bleScanner != null) {
			listener.main.bleScanner.setDevice(listener.main.deviceManager
					.getDockConnection().getDevice());
		}
		if (listener.main.deviceLink != null) {
			listener.main.deviceLink.setConnectedDevice(null);
			listener.main.deviceLink.refresh();
			listener.main.startDeviceScan();
		}
		// On disconnect the UI resets and pending actions are cleared; the failure dialog appears
		// only if the picker is not showing.
		if (listener.main.stickDevice != null
				&& !listener.main.stickDevice.connected) {
			if (listener.main.autoButton != null) {
				listener.main.autoButton.setSelected(false);
			}
			listener.main.resetUi();
			if (listener.main.pendingAction != null) {
				Main.cancelPendingAction(listener.main);
			}
			if (listener.main.orientationDialog != null) {
				listener.main.orientationDialog.dismiss();
			}
			if (listener.main.deviceLink == null
					|| !listener.main.deviceLink.isShowing()) {
				DialogHelper.show(listener.main, listener.main
						.getString(R.string.Timeout)
						+ " "
						+ listener.main.getString(R.string.Wand_connection_failure), 1,
						listener.main.uiRotation);
			}
		}
		// startBleScan runs both at the start and at the end of every run, after the disconnect
		// handling.
		listener.main.startBleScan();
	}
}
