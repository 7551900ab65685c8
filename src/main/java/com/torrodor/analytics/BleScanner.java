/*
 * Keeps two address-keyed maps of nearby Bluetooth LE devices, primary (dock-compatible) and
 * secondary (remote-compatible), and reports them to a listener. start() checks for LE support and
 * an enabled adapter, and reports onError or onReady through a Handler. It then begins the system
 * LE scan and a background loop thread. Scan callbacks and the loop both add devices and record
 * their time in lastSeen. Each second the loop adds a connected dock and remote, drops any address
 * unseen for over 3 seconds and posts the maps to the listener; stop() ends the scan and the loop
 * and clears pending posts.
 */
package com.torrodor.analytics;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.torrodor.application.DeviceManager;
import com.torrodor.ble.BleController;
import com.torrodor.lib.DeviceAddresses;
import com.torrodor.util.ProductTypes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class BleScanner implements BluetoothAdapter.LeScanCallback {
	private BluetoothAdapter adapter;
	private Handler handler;
	private Activity activity;
	private BleScanListener listener;
	/**
	 * Concurrent maps, because scan worker threads, the loop thread and the Handler's thread all
	 * read or change them.
	 */
	private Map<String, BluetoothDevice> primaryDevices = new ConcurrentHashMap<String, BluetoothDevice>();
	private Map<String, BluetoothDevice> secondaryDevices = new ConcurrentHashMap<String, BluetoothDevice>();
	private List<String> targetNames = new ArrayList<String>();
	private boolean scanning = false;
	private Thread scanThread;
	/**
	 * Time of last sighting per address, in milliseconds; an address leaves both device maps once
	 * this is more than 3000 ms old.
	 */
	private Map<String, Long> lastSeen = new ConcurrentHashMap<String, Long>();
	private Runnable scanRunnable = new Runnable() {
		@Override
		public final void run() {
			while (scanning) {
				try {
					// The sleep sets the pace of about one pass, and one listener report, per
					// second. An interrupt is only logged, and the loop goes on while scanning
					// holds.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (scanning) {
					// Local copies, because stop() can set these fields to null from another
					// thread while the pass runs.
					BluetoothAdapter adapter = BleScanner.this.adapter;
					Handler handler = BleScanner.this.handler;
					if (adapter != null && listener != null) {
						// The stored dock address is added on each pass while the dock is
						// connected and matches a target name, which keeps its lastSeen time fresh
						// without any scan result.
						BleController bleController = DeviceManager.getInstance().attachDock(activity);

						if (bleController != null && bleController.connected) {
							String primaryAddress = DeviceAddresses.getPrimaryAddress(activity);
							if (!TextUtils.isEmpty(primaryAddress)) {
								BluetoothDevice device = adapter.getRemoteDevice(primaryAddress);
								for (String targetName : targetNames) {
									if (ProductTypes.isCompatibleDevice(activity, targetName, device)) {
										primaryDevices.put(primaryAddress, device);
										lastSeen.put(primaryAddress, System.currentTimeMillis());
										break;
									}
								}
							}
						}

						// The remote is looked for only when at least one target name is a known
						// product.
						boolean isKnownProduct = false;
						for (String targetName : targetNames) {
							if (ProductTypes.isKnownProduct(targetName)) {
								isKnownProduct = true;
								break;
							}
						}
						if (isKnownProduct) {
							BleController remoteController = DeviceManager.getInstance().attachRemote(activity);
							if (remoteController != null && remoteController.connected) {
								String secondaryAddress = DeviceAddresses.getSecondaryAddress(activity);
								if (!TextUtils.isEmpty(secondaryAddress)) {
									BluetoothDevice device = adapter.getRemoteDevice(secondaryAddress);
									for (String targetName : targetNames) {
										if (ProductTypes.isRemoteCompatibleDevice(activity, targetName, device)) {
											secondaryDevices.put(secondaryAddress, device);
											lastSeen.put(secondaryAddress, System.currentTimeMillis());
											break;
										}
									}
								}
							}
						}

						if (lastSeen.size() > 0) {
							Iterator<Entry<String, Long>> iterator = lastSeen.entrySet().iterator();
							long timeNow = System.currentTimeMillis();
							while (iterator.hasNext()) {
								Entry<String, Long> entry = iterator.next();
								String key = entry.getKey();
								long value = entry.getValue();
								// Example: an address last stamped at 10000 ms is kept at 13000
								// (difference 3000) and removed at 13001 or later, so with
								// one-second passes it stays about three to four seconds after its
								// last sighting.
								if (timeNow - value > 3000) {
									primaryDevices.remove(key);
									secondaryDevices.remove(key);
									iterator.remove();
								}
							}
						}

						// The listener receives the live maps rather than copies, so later passes
						// and scan results keep changing them. scanning is checked again on the
						// handler's thread so that a report queued before stop() is not delivered.
						if (scanning && handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									if (scanning) {
										listener.onDevicesFound(primaryDevices, secondaryDevices);
									}
								}
							});
						}
					}
				}
			}
			// Cleared once the loop ends, so a later start() can create a new thread.
			scanThread = null;
		}
	};

	public BleScanner(Activity activity, String targetName) {
		this.activity = activity;
		this.targetNames.add(targetName);
	}

	public final void clearDevices() {
		primaryDevices.clear();
		secondaryDevices.clear();
		lastSeen.clear();
	}

	public final void removeDevice(BluetoothDevice device) {
		removeDeviceByAddress(device.getAddress());
	}

	/**
	 * The device the app is linked to now (null for none): it is listed as found, as the loop does
	 * for a connected dock, until it is not seen for 3 seconds.
	 */
	public final void setDevice(BluetoothDevice device) {
		if (device != null) {
			primaryDevices.put(device.getAddress(), device);
			lastSeen.put(device.getAddress(), System.currentTimeMillis());
		}
	}

	public final void setListener(BleScanListener listener) {
		this.listener = listener;
	}

	/**
	 * The lastSeen entry stays, and the loop drops it once it is more than 3 seconds old.
	 */
	public final void removeDeviceByAddress(String address) {
		primaryDevices.remove(address);
		secondaryDevices.remove(address);
	}

	public final void start() {
		// Calling stop first ends any earlier scan and drops its queued messages, so start can be
		// called again to restart.
		stop();

		// The Handler is bound to the calling thread's Looper, so start must run on a thread that
		// has one. All listener calls arrive on that thread.
		handler = new Handler();
		// With no LE support the listener gets onError(false, false); the missing-adapter and
		// disabled-adapter cases below both report onError(true, true).
		if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					if (listener != null) {
						listener.onError(false, false);
					}
				}
			});
		} else {
			final BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
			adapter = bluetoothManager.getAdapter();
			if (adapter == null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						if (listener != null) {
							listener.onError(true, true);
						}
					}
				});
			} else if (!adapter.isEnabled()) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						if (listener != null) {
							listener.onError(true, true);
						}
					}
				});
			} else {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						if (listener != null) {
							listener.onReady();
						}
					}
				});

				if (!scanning) {
					scanning = true;
					adapter.startLeScan(this);

					// If the earlier loop thread is still sleeping, it sees scanning true again
					// and carries on, so no second thread is made. scanThread is null only after a
					// loop has exited.
					if (scanThread == null) {
						scanThread = new Thread(scanRunnable);
						scanThread.start();
					}
				}
			}
		}
	}

	/** The name the live setup screen uses for start. */
	public final void start3() { start(); }
	public final void startScan() { start(); }

	/**
	 * Setting scanning to false makes the loop exit after its current sleep and makes onLeScan
	 * ignore further results.
	 */
	public final void stop() {
		scanning = false;
		if (adapter != null) {
			adapter.stopLeScan(this);
			adapter = null;
		}
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
	}

	private boolean pendingScan = false;

	@Override
	public final void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
		if (scanning) {
			// While one result is being checked on its worker thread, later results are dropped
			// rather than queued.
			if (device != null && !pendingScan) {
				pendingScan = true;
				new Thread(new Runnable() {
					@Override
					public final void run() {
						// Dock compatibility is tried first for each target name, and remote
						// compatibility only for names that are known products. The first match
						// stores the device and ends the search.
						for (String targetName : targetNames) {
							if (ProductTypes.isCompatibleDevice(activity, targetName, device)) {
								primaryDevices.put(device.getAddress(), device);
								lastSeen.put(device.getAddress(), System.currentTimeMillis());
								break;
							} else if (ProductTypes.isKnownProduct(targetName)) {
								if (ProductTypes.isRemoteCompatibleDevice(activity, targetName, device)) {
									secondaryDevices.put(device.getAddress(), device);
									lastSeen.put(device.getAddress(), System.currentTimeMillis());
									break;
								}
							}
						}
						// Cleared after the names are tried, matched or not, so the next scan
						// result can be checked.
						pendingScan = false;
					}
				}).start();
			}
		}
	}

	public interface BleScanListener {
		public void onReady();

		public void onDevicesFound(Map<String, BluetoothDevice> primaryDeviceList,
				Map<String, BluetoothDevice> secondaryDeviceList);

		public void onError(boolean openEnabled, boolean resume);
	}

}
