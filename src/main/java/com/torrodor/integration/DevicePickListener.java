package com.torrodor.integration;

import com.torrodor.ble.BleDockManager;
import com.torrodor.ble.UpgradeInfo;
import com.torrodor.device.DevicePicker;
import com.torrodor.lib.DeviceAddresses;

/**
 * Handles dock and remote picks from the device picker.
 */
final class DevicePickListener implements DevicePicker.Listener {
    final Main this$0;

    DevicePickListener(final Main this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onDockSelected(final UpgradeInfo upgradeInfo) {
        // Picks that come within selectIntervalMs of the previous one are dropped, to debounce
        // repeated taps.
        if (System.currentTimeMillis() - this$0.lastDockSelectTime > this$0.selectIntervalMs) {
            this$0.lastDockSelectTime = System.currentTimeMillis();
            if (this$0.deviceManager.initBluetooth()) {
                // Connects only when no dock is connected, or when the selection is not the stored
                // dock address.
                if (!this$0.deviceManager.isDockConnected() || !DeviceAddresses.isDockAddress(this$0, upgradeInfo.getVersion())) {
                    // Scanning is stopped before connecting.
                    this$0.stopBleScanAndCallbacks();
                    this$0.stopBleScan();
                    this$0.deviceManager.connectDock(upgradeInfo, new BleDockManager.ResultCallback() {
                        @Override
                        public void onResult(final boolean b) {
                            // The result arrives later; the picker may be gone by then.
                            if (this$0.devicePicker != null) {
                                this$0.devicePicker.refresh();
                            }
                        }
                    });
                    // The picker is updated right away, before the connect result is known.
                    this$0.devicePicker.setDockAddress(upgradeInfo.getVersion());
                    this$0.devicePicker.refresh();
                }
            }
        }
    }

    @Override
    public void onRemoteSelected(final UpgradeInfo upgradeInfo) {
        // Same debounce and connect flow as for the dock, using the remote timestamp.
        if (System.currentTimeMillis() - this$0.lastRemoteSelectTime > this$0.selectIntervalMs) {
            this$0.lastRemoteSelectTime = System.currentTimeMillis();
            if (this$0.deviceManager.initBluetooth()) {
                if (!this$0.deviceManager.isRemoteConnected() || !DeviceAddresses.isRemoteAddress(this$0, upgradeInfo.getVersion())) {
                    this$0.stopBleScanAndCallbacks();
                    this$0.stopBleScan();
                    this$0.deviceManager.connectRemote(upgradeInfo, new BleDockManager.ResultCallback() {
                        @Override
                        public void onResult(final boolean b) {
                            if (this$0.devicePicker != null) {
                                this$0.devicePicker.refresh();
                            }
                        }
                    });
                    this$0.devicePicker.setRemoteAddress(upgradeInfo.getVersion());
                    this$0.devicePicker.refresh();
                }
            }
        }
    }

    @Override
    public void onRescan() {
        Main.scanDevices(this$0);
    }

    @Override
    public void onHidden() {
        this$0.stopBleScan();
    }
}
