package com.torrodor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.torrodor.camera.CameraView;

/**
 * Follows the Bluetooth SCO audio link that BluetoothAudioManager.startSco asked for: once it is
 * up the microphone is routed to the headset, and when it drops the route goes back to the phone.
 * The sticky state delivered on registration is the state from before the request, so it is
 * skipped.
 */
public class BlueScoOpenReceiver extends BroadcastReceiver {
    /**
     * May be null; onReceive then ignores every broadcast.
     */
    private final AudioManager audioManager;

    /** The camera view is the one whose recordings take the headset's sound. */
    public BlueScoOpenReceiver(AudioManager audioManager, CameraView cameraView) {
        this.audioManager = audioManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction()) || isInitialStickyBroadcast()
                || audioManager == null) {
            return;
        }
        // A missing extra reads as SCO_AUDIO_STATE_ERROR, which matches neither branch below, so
        // nothing changes.
        int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
        // Intermediate states such as SCO_AUDIO_STATE_CONNECTING change nothing.
        if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
            audioManager.setBluetoothScoOn(true);
            // The microphone is unmuted only on connect; a disconnect leaves the mute state as it
            // is.
            audioManager.setMicrophoneMute(false);
        } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
            audioManager.setBluetoothScoOn(false);
        }
    }
}
