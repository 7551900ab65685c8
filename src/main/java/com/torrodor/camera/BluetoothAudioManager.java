/*
 * Routes camera audio through the Bluetooth SCO link of a paired headset and keeps the matching
 * broadcast receivers registered. One process-wide instance comes from getInstance and must be
 * given a Context and CameraView through init before any other instance method runs, because they
 * all use the stored context and audio service. startSco registers a receiver for SCO state
 * updates before asking the audio service to connect. stopSco turns SCO off when it is on and then
 * drops that receiver.
 */
package com.torrodor.camera;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.torrodor.lib.FeatureFlags;
import com.torrodor.lib.Preferences;
import com.torrodor.receiver.BlueScoOpenReceiver;
import com.torrodor.receiver.BluetoothReceiver;

public final class BluetoothAudioManager {

	private AudioManager audioManager = null;
	private BluetoothReceiver bluetoothReceiver;
	private BlueScoOpenReceiver scoReceiver;
	private Context context;
	private CameraView cameraView;

	static final class SingletonHolder{
		/**
		 * The holder class is initialised on the first getInstance call, and class initialisation
		 * in Java runs once under the JVM's lock, so every caller gets the same instance.
		 */
		static BluetoothAudioManager INSTANCE = new BluetoothAudioManager();
	}

	public static BluetoothAudioManager getInstance(){
		return SingletonHolder.INSTANCE;
	}
	
	public static boolean isBluetoothHeadsetConnected() {

		if (FeatureFlags.supportBlueHeadset) {

			// Scans paired devices, not connected ones: a paired hands-free or wearable headset
			// that is switched off still counts, and an empty paired set yields false.
			for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {

				if (device.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE || device.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET) {
					return true;
				}
			}
		}

		return false;
	}

	public final void init(Context context,CameraView cameraView){
		// The audio service and both references are stored for later calls; nothing is registered
		// here.
		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		this.context=context;
		this.cameraView=cameraView;

	}

	/**
	 * Registers a new SCO receiver on each call, replacing the one registered by an earlier call.
	 */
	public final void startSco(){
		if (isBluetoothHeadsetConnected() && Preferences.getBluetoothHeadset(context)) {

			IntentFilter filterOn = new IntentFilter();
			filterOn.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
			// Dropping the previous receiver first keeps at most one SCO receiver registered at a
			// time.
			unregisterScoReceiver();
			scoReceiver = new BlueScoOpenReceiver(audioManager,cameraView);
			context.registerReceiver(scoReceiver, filterOn);
			if (audioManager != null) {
				// Note that startBluetoothSco() is asynchronous and you should
				// expect to not be connected anywhere
				// near immediately after you call it. Register a BroadcastReceiver to
				// receive an update about the Bluetooth SCO's connection state.
				try {
					audioManager.startBluetoothSco();
					audioManager.setBluetoothScoOn(true);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}

			}
		}

	}

	public final void stopSco(){
		// Needs init to have run, since audioManager is dereferenced without a check.
		if (audioManager.isBluetoothScoOn()) {
			audioManager.setBluetoothScoOn(false);
			audioManager.stopBluetoothSco();
			audioManager.stopBluetoothSco();
			audioManager.stopBluetoothSco();
			audioManager.stopBluetoothSco();
			audioManager.stopBluetoothSco();
			audioManager.stopBluetoothSco();
			audioManager.setBluetoothScoOn(false);
			audioManager.setMicrophoneMute(false);
		}
		// The SCO receiver is dropped even when SCO was already off.
		unregisterScoReceiver();

	}

	private void unregisterScoReceiver(){
		if (scoReceiver != null) {
			try {
				context.unregisterReceiver(scoReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Clearing the field makes a second call a no-op instead of a second unregister.
			scoReceiver = null;
		}
	}





	public final void registerReceivers(){
		// Each call builds a new receiver and overwrites the field, so unregisterReceivers only
		// removes the one from the latest call.
		bluetoothReceiver = new BluetoothReceiver(audioManager,this);
		// Register the BroadcastReceiver
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		context.registerReceiver(bluetoothReceiver, filter);

	}

	public final void unregisterReceivers(){
		try {
			// Context.unregisterReceiver throws IllegalArgumentException for a receiver that is
			// not registered; that case is logged and ignored here.
			context.unregisterReceiver(bluetoothReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}



	}
}
