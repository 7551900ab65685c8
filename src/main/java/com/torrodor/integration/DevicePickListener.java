/*
 * Reacts to device picker events. Dock and remote picks each pass a time debounce, a Bluetooth
 * init check and a connected-address test before Main's BLE scans stop and the device manager
 * connects. The picker is then set to the chosen address and refreshed, and it is refreshed again
 * when the connect callback reports. A rescan request starts Main's device scan, and hiding the
 * picker stops the BLE scan.
 */
package com.torrodor.integration;

import com.torrodor.ble.BleDockManager;
import com.torrodor.ble.UpgradeInfo;
import com.torrodor.device.DevicePicker;
import com.torrodor.lib.DeviceAddresses;

/**
 * Handles dock and remote picks from the device picker.
 */
final class DevicePickListener implements DevicePicker.Listener {
    final Main main;

    DevicePickListener(final Main main) {
        this.main = main;
    }

    @Override
    public void onDockSelected(final UpgradeInfo upgradeInfo) {
        // Picks that come within selectIntervalMs of the previous one are dropped, to debounce
        // repeated taps.
        if (System.currentTimeMillis() - main.lastDockSelectTime > main.selectIntervalMs) {
            // The time is stored before the Bluetooth check, so a pick that initBluetooth refuses
            // still starts a new debounce window.
            main.lastDockSelectTime = System.currentTimeMillis();
            // If initBluetooth returns false, the pick is dropped with no connect and no picker
            // update.
            if (main.deviceManager.initBluetooth()) {
                // Connects only when no dock is connected, or when the selection is not the stored
                // dock address.
                if (!main.deviceManager.isDockConnected() || !DeviceAddresses.isDockAddress(main, upgradeInfo.getVersion())) {
                    // Scanning is stopped before connecting.
                    main.stopBleScanAndCallbacks();
                    main.stopBleScan();
                    main.deviceManager.connectDock(upgradeInfo, new BleDockManager.ResultCallback() {
                        @Override
                        public void onResult(final boolean b) {
                            // The result arrives later; the picker may be gone by then.
                            if (main.devicePicker != null) {
                                main.devicePicker.refresh();
                            }
                        }
                    });
                    // The picker is updated right away, before the connect result is known.
                    main.devicePicker.setDockAddress(upgradeInfo.getVersion());
                    main.devicePicker.refresh();
                }
            }
        }
    }

    @Override
    public void onRemoteSelected(final UpgradeInfo upgradeInfo) {
        // Same debounce and connect flow as for the dock, using the remote timestamp.
        if (System.currentTimeMillis() - main.lastRemoteSelectTime > main.selectIntervalMs) {
            main.lastRemoteSelectTime = System.currentTimeMillis();
            if (main.deviceManager.initBluetooth()) {
                // With a remote already connected and this address already stored as the remote,
                // nothing happens.
                if (!main.deviceManager.isRemoteConnected() || !DeviceAddresses.isRemoteAddress(main, upgradeInfo.getVersion())) {
                    main.stopBleScanAndCallbacks();
                    main.stopBleScan();
                    main.deviceManager.connectRemote(upgradeInfo, new BleDockManager.ResultCallback() {
                        @Override
                        public void onResult(final boolean b) {
                            if (main.devicePicker != null) {
                                main.devicePicker.refresh();
                            }
                        }
                    });
                    main.devicePicker.setRemoteAddress(upgradeInfo.getVersion());
                    main.devicePicker.refresh();
                }
            }
        }
    }

    @Override
    public void onRescan() {
        // This is the same scan routine that the Bluetooth prompt schedules after it enables the
        // adapter.
        Main.scanDevices(main);
    }

    @Override
    public void onHidden() {
        // Only the scan is stopped here; stopBleScanAndCallbacks, which is called before
        // connecting, is not called.
        main.stopBleScan();
    }
}
