package com.torrodor.integration;

import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.widget.Toast;

import com.torrodor.ui.R;

/**
 * Bluetooth prompt handler; only the positive button (-1) does anything.
 */
final class BluetoothEnableClickListener implements DialogInterface.OnClickListener {
    final Main this$0;

    BluetoothEnableClickListener(final Main this$0) {
        this.this$0 = this$0;
    }

    public void onClick(final DialogInterface dialogInterface, final int n) {
        if (n == -1) {
            ((BluetoothManager) this.this$0.getSystemService("bluetooth")).getAdapter().enable();
            // The toast is shown after 1.5 s, and the rescan runs 3.5 s after the click, giving
            // the adapter time to come up.
            this.this$0.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(this$0, this$0.getString(R.string.bluetoothStart), Toast.LENGTH_LONG).show();
                }
            }, 1500L);
            this.this$0.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Main.scanDevices(this$0);
                }
            }, 3500L);
        }
    }
}
