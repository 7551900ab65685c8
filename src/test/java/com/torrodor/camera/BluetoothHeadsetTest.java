/*
 * Tests how the Bluetooth audio manager routes the microphone to a hands-free headset. Robolectric
 * supplies one bonded hands-free device. Broadcasts for the headset connection state and the SCO
 * audio state are sent to the manager's receivers, and the main looper is run after each one
 * before the AudioManager's SCO flag is checked. The manager gets init and registerReceivers
 * before any broadcast is sent. startSco and stopSco are also driven directly, gated by the user's
 * headset preference.
 */
package com.torrodor.camera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.galnovio.wonderfie.TestSupport;
import com.torrodor.lib.FeatureFlags;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothHeadsetTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void headsetSupportOff() {
        // The flag is a static shared by all tests, so it is reset after each one.
        FeatureFlags.supportBlueHeadset = false;
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // sendBroadcast only queues the intent; idling the main looper delivers it, so the
        // assertion that follows sees the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void headset(int state) {
        send(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, state));
    }

    private void sco(int state) {
        send(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
    }

    @Test
    public void theMicrophoneGoesToAPairedHeadsetWhileItsScoLinkIsUp() {
        // A paired hands-free headset, and a build that supports headsets (FeatureConfig.init).
        TestSupport.bluetoothOn();
        FeatureFlags.supportBlueHeadset = true;
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:09");
        // The device class marks it as a hands-free audio device, and it is the only bonded device
        // on the adapter.
        shadowOf(device).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE));
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

        BluetoothAudioManager manager = BluetoothAudioManager.getInstance();
        manager.init(app, new CameraView(app));
        manager.registerReceivers();
        headset(BluetoothProfile.STATE_CONNECTED);
        // A connected headset turns SCO on.
        assertTrue(audio.isBluetoothScoOn());

        // The SCO link drops and comes back; the route follows it.
        sco(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        assertFalse(audio.isBluetoothScoOn());
        sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
        assertTrue(audio.isBluetoothScoOn());
        assertFalse(audio.isMicrophoneMute());

        headset(BluetoothProfile.STATE_DISCONNECTED);
        // A disconnected headset turns SCO off again.
        assertFalse(audio.isBluetoothScoOn());

        // With the receivers gone, a headset no longer starts SCO.
        manager.unregisterReceivers();
        // The receivers are unregistered, so this broadcast is no longer handled.
        headset(BluetoothProfile.STATE_CONNECTED);
        assertFalse(audio.isBluetoothScoOn());

        // Nor does startSco while the user has the headset microphone switched off.
        com.torrodor.lib.Preferences.setBluetoothHeadset(app, false);
        // With the preference off, startSco leaves SCO off; with it on, the same call turns SCO
        // on, and stopSco turns it off.
        manager.startSco();
        assertFalse(audio.isBluetoothScoOn());
        com.torrodor.lib.Preferences.setBluetoothHeadset(app, true);
        manager.startSco();
        assertTrue(audio.isBluetoothScoOn());
        manager.stopSco();
        assertFalse(audio.isBluetoothScoOn());
    }
}
