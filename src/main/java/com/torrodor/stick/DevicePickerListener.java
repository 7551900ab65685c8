/*
 * Connects the device picker to Main. Hiding the picker stops the device scan, rescan restarts it,
 * and choosing a dock connects to it through the device manager. Dock choices are throttled by
 * lastScanTime and scanIntervalMs, need Bluetooth to initialise, and are skipped when that dock is
 * already connected and saved.
 */
package com.torrodor.stick;

import com.torrodor.ble.BleDockManager;
import com.torrodor.ble.UpgradeInfo;
import com.torrodor.device.DevicePicker;
import com.torrodor.lib.DeviceAddresses;

final class DevicePickerListener implements DevicePicker.Listener {
	/**
	 * Listener for the device picker; every callback forwards to the owning activity.
	 */
	final Main main;

	DevicePickerListener(Main main) {
		this.main = main;
	}

	@Override
	public final void onHidden() {
		main.stopDeviceScan();
	}

	@Override
	public final void onDockSelected(final UpgradeInfo dockInfo) {
		// Throttle: a selection arriving within scanIntervalMs of the previous accepted one is
		// ignored, and only accepted selections refresh lastScanTime.
		if (System.currentTimeMillis() - main.lastScanTime <= main.scanIntervalMs)
			return;
		// Example: if scanIntervalMs were 1000, a second pick 800 ms after the last accepted one
		// returns above, while one 1200 ms later passes and becomes the new lastScanTime.
		main.lastScanTime = System.currentTimeMillis();
		if (!main.deviceManager.initBluetooth())
			return;
		// Skip reconnecting when a dock is already connected and this one matches a saved dock.
		if (main.deviceManager.isDockConnected()
				&& DeviceAddresses.isSavedDock(main, dockInfo.getVersion()))
			return;
		// Both the BLE scan and the device scan stop before the connect attempt.
		main.stopBleScan();
		main.stopDeviceScan();
		main.deviceManager.connect(dockInfo,
				new BleDockManager.ResultCallback() {
					@Override
					public final void onResult(boolean connected) {
						// The connect result can arrive after the link view is torn down, so the
						// null check guards the refresh.
						if (main.deviceLink != null) {
							main.deviceLink.refresh();
						}
					}
				});
		// The picker is marked and refreshed immediately, before the connect result is known.
		main.deviceLink.setConnectedDevice(dockInfo.getVersion());
		main.deviceLink.refresh();
	}

	@Override
	public final void onRescan() {
		main.startDeviceScan();
	}

	@Override
	public final void onRemoteSelected(UpgradeInfo remoteInfo) {
	}
}
