/*
 * Answers a Bluetooth prompt by switching the adapter on, then queues a start toast and a device
 * rescan on the shared Main activity's main handler, so both run on the UI thread after fixed
 * delays.
 */
package com.torrodor.integration;

import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.widget.Toast;

import com.torrodor.ui.R;

/**
 * Bluetooth prompt handler; only the positive button (-1) does anything.
 */
final class BluetoothEnableClickListener implements DialogInterface.OnClickListener {
    final Main main;

    BluetoothEnableClickListener(final Main main) {
        this.main = main;
    }

    public void onClick(final DialogInterface dialogInterface, final int n) {
        // Any other button value, such as the negative one, leaves the adapter untouched and
        // schedules nothing.
        if (n == -1) {
            ((BluetoothManager) this.main.getSystemService("bluetooth")).getAdapter().enable();
            // The toast is shown after 1.5 s, and the rescan runs 3.5 s after the click, giving
            // the adapter time to come up.
            this.main.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(main, main.getString(R.string.bluetoothStart), Toast.LENGTH_LONG).show();
                }
            }, 1500L);
            this.main.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // enable() is not checked, so the rescan runs whether or not the adapter
                    // actually came up.
                    Main.scanDevices(main);
                }
            }, 3500L);
        }
    }
}
