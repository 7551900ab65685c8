package com.torrodor.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.torrodor.camera.BluetoothAudioManager;

/**
 * Keeps the headset microphone in step with the Bluetooth side: a headset that connects or is
 * paired, or the adapter coming on, starts SCO (startSco itself checks for a paired headset and
 * the user's setting); a headset that disconnects or is unpaired, or the adapter going off, stops
 * it. Found devices and scan mode changes need nothing.
 */
public class BluetoothReceiver extends BroadcastReceiver {
    private final AudioManager audioManager;
    private final BluetoothAudioManager manager;

    /**
     * Neither argument is checked; start() dereferences audioManager, so it must be non-null.
     */
    public BluetoothReceiver(AudioManager audioManager, BluetoothAudioManager manager) {
        this.audioManager = audioManager;
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            // A missing extra reads as disconnected, so such an intent stops SCO. Connecting and
            // disconnecting states fall through untouched.
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
            if (state == BluetoothProfile.STATE_CONNECTED) {
                start();
            } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                manager.stopSco();
            }
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            // A missing extra reads as BOND_NONE and stops SCO; BOND_BONDING changes nothing.
            int bond = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
            if (bond == BluetoothDevice.BOND_BONDED) {
                start();
            } else if (bond == BluetoothDevice.BOND_NONE) {
                manager.stopSco();
            }
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // A missing extra reads as STATE_OFF and stops SCO; STATE_TURNING_ON waits for
            // STATE_ON.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            if (state == BluetoothAdapter.STATE_ON) {
                start();
            } else if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
                manager.stopSco();
            }
        }
    }

    /** A link that is already up is left alone, so no second SCO request (and receiver) is made. */
    private void start() {
        if (!audioManager.isBluetoothScoOn()) {
            manager.startSco();
        }
    }
}
