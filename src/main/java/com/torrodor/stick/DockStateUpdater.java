package com.torrodor.stick;

import com.torrodor.dialog.DialogHelper;
import com.torrodor.ui.R;

final class DockStateUpdater implements Runnable {
	final DockStateListener this$1;

	DockStateUpdater(DockStateListener main) {
		this.this$1 = main;
	}

	@Override
	public final void run() {
		this$1.main.startBleScan();
		if (this$1.main.bleScanner != null) {
			this$1.main.bleScanner.setDevice(this$1.main.deviceManager
					.getDockConnection().getDevice());
		}
		if (this$1.main.deviceLink != null) {
			this$1.main.deviceLink.setConnectedDevice(null);
			this$1.main.deviceLink.refresh();
			this$1.main.startDeviceScan();
		}
		// On disconnect the UI resets and pending actions are cleared; the failure dialog appears
		// only if the picker is not showing.
		if (this$1.main.stickDevice != null
				&& !this$1.main.stickDevice.connected) {
			if (this$1.main.autoButton != null) {
				this$1.main.autoButton.setSelected(false);
			}
			this$1.main.resetUi();
			if (this$1.main.pendingAction != null) {
				Main.cancelPendingAction(this$1.main);
			}
			if (this$1.main.orientationDialog != null) {
				this$1.main.orientationDialog.dismiss();
			}
			if (this$1.main.deviceLink == null
					|| !this$1.main.deviceLink.isShowing()) {
				DialogHelper.show(this$1.main, this$1.main
						.getString(R.string.Timeout)
						+ " "
						+ this$1.main.getString(R.string.Wand_connection_failure), 1,
						this$1.main.uiRotation);
			}
		}
		this$1.main.startBleScan();
	}
}
