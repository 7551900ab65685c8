/*
 * Handles the answer to a prompt about turning on Bluetooth. On the positive button it enables the
 * adapter and, through Main's handler, shows a toast and then starts a device scan.
 */
package com.torrodor.stick;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.Toast;

import com.torrodor.ui.R;

final class BluetoothPromptListener implements DialogInterface.OnClickListener {
	final Main main;

	BluetoothPromptListener(Main main) {
		this.main = main;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// -1：确定按钮
		if (which == -1 && Build.VERSION.SDK_INT >= 18) {
			// BluetoothManager exists from API 18, hence the version check. On older versions, or
			// for any other button, the click does nothing.
			BluetoothManager bluetoothManager = (BluetoothManager) main
					.getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothManager.getAdapter().enable();
			// The toast at 1.5 s and the scan at 3.5 s give the adapter time to come up before
			// scanning.
			main.handler.postDelayed(new Runnable() {
				@Override
				public final void run() {
					Toast.makeText(main, main.getString(R.string.bluetoothStart),
							Toast.LENGTH_LONG).show();
				}
			}, 1500L);
			main.handler.postDelayed(new Runnable() {
				@Override
				public final void run() {
					main.startDeviceScan();
				}
			}, 3500L);
		}
	}
}
