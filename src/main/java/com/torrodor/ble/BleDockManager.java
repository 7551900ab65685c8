/*
 * Finds, connects and talks to two kinds of Bluetooth LE accessory, a dock and a remote, each
 * through a BleController that the constructor gets from DeviceManager. initBluetooth must run
 * before any scan, because it creates the adapter and the scannedDevices list. startScan collects
 * advertising devices into scannedDevices and, every 250 ms, sorts them by name into dockDevices
 * and remoteDevices for a ScanListener. selectDock and selectRemote then connect the chosen entry
 * and store its address under "Select_Dock_Address" or "Select_Remote_Address" in the "TorroDor"
 * preferences. Six-byte packets from the dock link and the remote link are matched against
 * IspCommands patterns and turned into numeric ids for CommandCallbacks. A chain of handler
 * runnables reconnects saved devices after a short scan, and IspSender drives firmware updates
 * whose replies arrive through the same packet listeners.
 */
package com.torrodor.ble;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import com.torrodor.application.DeviceManager;
import com.torrodor.device2.DeviceInfo;
import com.torrodor.lib.DeviceAddresses;
import com.torrodor.util.ProductPrefs;
import com.torrodor.util.ProductTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * BluetoothAdapter.startLeScan and BluetoothManager, which this class uses, exist on Android from
 * API 18 (Jelly Bean MR2).
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class BleDockManager {

    /**
     * Set to 1, 2 or 0 by the dock-link listener in setRemoteCallback when a cmd49a, cmd49b or
     * cmd50 packet arrives; it starts at 0.
     */
    public int dockMode = 0;
    /**
     * The private "TorroDor" preferences: the selected dock and remote addresses and the
     * per-address update flags are read here, while writes go through DeviceAddresses.save with
     * the same file name.
     */
    private SharedPreferences preferences;

    public static boolean connected = false;
    /**
     * Static, so it is shared by every instance; initBluetooth sets it from the LE feature check,
     * and isBluetoothReady also needs a non-null adapter.
     */
    public static boolean bleAvailable = false;
    /**
     * Lazily opened "bleNameAddress" preferences that map a device address to a saved name;
     * because it is static, the Context first passed to getBleNamePrefs is the one whose
     * preferences are kept.
     */
    private static SharedPreferences bleNamePrefs;

    /**
     * Advertised dock names. Spelling variants (upper and lower case, and one entry with a leading
     * space) are listed as separate strings.
     */
    public static final String[] DOCK_NAMES = {
            "FieBot-Dock",
            "FieBot-Dock2L",
            "FieBot-Dock2",
            "Genie-Dock",
            "GenieIR-Dock",
            "Genie-Dock3",
            "Genie-AFu2",
            "A-Fu",
            "Gimbal-Dock",
            "Gimbal-Dock2",
            "AFI",
            "SwiftCam-Live",
            "RK-S8",
            "SP-G6",
            "wewow",
            "sunfly",
            "SUNFLY",
            "AFI-V3",
            "PinChuang",
            "GIMBAL_22",
            "Gimbal-D1",
            "Genie-Dock2",
            "X Selfie-Dock",
            "Picbot-Dock",
            "Picbot-Dock-BLE",
            " Picbot-Dock-BLE",
            "FM360-Dock",
            "S-photo-S",
            "Stick-Robot",
            "WONEW BR17-BLE",
            "Wonew BR17-BLE",
            "Selfie_Stick_BLE",
            "Stick-RobotS",
            "i-Smile_BLE",
            "Smart SelfieStick",
            "ZMO-GIMBAL"
    };

    /**
     * Advertised remote names; "Gimbal-Dock" appears here and also in DOCK_NAMES.
     */
    public static final String[] REMOTE_NAMES = {
            "FieBot-Rmt",
            "FieBot-Rmt2",
            "Genie-Rmt",
            "Gimbal-Remote",
            "Gimbal-Dock"
    };

    /**
     * A new IspSender is created on each startDockUpdate; it is null before the first update, and
     * every use below checks for that.
     */
    private IspSender dockUpdater;
    private IspSender remoteUpdater;
    /**
     * Two-digit uppercase hex of byte 3 of the dock's version packet; the "FD" comparisons in
     * setRemoteCallback test this string.
     */
    public String dockFirmwareId;
    /**
     * The raw byte 3 of the version packet; it is written back through sendBlank when a cmdM98
     * packet arrives at the end of a dock update.
     */
    public byte dockFirmwareCode;
    public String remoteFirmwareId;
    /**
     * Taken from byte 3 of the remote's version packet; sendBlank uses it when cmdM98_1 ends a
     * remote update.
     */
    public byte remoteFirmwareCode;

    private CommandCallback dockCallback;
    private CommandCallback remoteCallback;
    private CommandCallback remoteStatusCallback;

    private BleStateListener stateListener;
    /**
     * The listener from the latest startScan; setScanning and stopScan report state changes to it,
     * and restartScanTask passes it to the next scan.
     */
    private ScanListener scanCallback;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;
    /**
     * Stays null until initBluetooth finds LE support; entries are unique by address because of
     * isInScannedDevices.
     */
    private ArrayList<BluetoothDevice> scannedDevices;
    /**
     * The loop thread started by startScan polls this flag, so setting it false through stopScan
     * or setScanning ends that loop after at most one more pass.
     */
    private boolean scanning;
    /**
     * Set by startScan only when the saved dock's link is already up; buildInfo marks the matching
     * entry as forced.
     */
    private String savedDockAddress = "";
    private String savedRemoteAddress = "";
    /**
     * Decimal value of byte 4 of the dock's version packet, from 0 to 255; it stays 0 until a
     * version packet arrives.
     */
    public int dockVersion = 0;
    /**
     * Read from byte 5 of a cmd45 packet, only for "FD" firmware at version 20 or higher on a
     * non-gimbal dock.
     */
    private int dockLevel = 0;
    public int remoteVersion = 0;

    /**
     * Both devices are resolved again from the saved addresses each time selectDeviceTask runs; on
     * a rejected address the value from the earlier run stays.
     */
    private BluetoothDevice dockDevice = null;
    private BluetoothDevice remoteDevice = null;
    /**
     * Set by selectDeviceTask when the saved address is among the scanned devices; connectDockTask
     * and connectRemoteTask read them.
     */
    private boolean dockFound = false;
    private boolean remoteFound = false;


    private Activity activity;
    private Handler uiHandler;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so the
     * manager must be built on a thread that has one, such as the main thread; all the *Task
     * runnables are posted here.
     */
    private Handler handler = new Handler();
    /**
     * The same list objects are cleared and refilled on every pass of the scan loop and handed to
     * onDevicesFound, so a listener that keeps them sees later changes.
     */
    public List<UpgradeInfo> dockDevices;
    public List<UpgradeInfo> remoteDevices;
    /**
     * Obtained in the constructor; the dock link carries the packets read by both setDockCallback
     * and setRemoteCallback.
     */
    private BleController dockConnection;
    private BleController remoteConnection;

    /**
     * onLeScan may fire many times per device; each result is moved to the UI thread, where the
     * polling loop also reads scannedDevices, and only an address not yet in the list is added.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isInScannedDevices(device)) {
                                scannedDevices.add(device);
                            }
                        }
                    });
                }
            };

    /**
     * Starts a scan, stops it 500 ms later, and scanStopTask posts selectDeviceTask after another
     * 500 ms, so devices are picked about one second after the start.
     */
    private Runnable scanStartTask = new Runnable() {
        @Override
        public void run() {
            setScanning(true);
            handler.postDelayed(scanStopTask, 500);
        }
    };

    private Runnable scanStopTask = new Runnable() {
        @Override
        public void run() {
            setScanning(false);
            handler.postDelayed(selectDeviceTask, 500);
        }
    };

    // Reconnects the saved dock and remote once a short scan has run.
    private Runnable selectDeviceTask = new Runnable() {
        // Set when getRemoteDevice rejects the saved address. Nothing in this runnable sets these
        // flags back to false, so once set they stay set for later runs.
        private boolean dockUnavailable = false;
        private boolean remoteUnavailable = false;

        @Override
        public void run() {
            // Cleared on every run, so a device counts as found only if this scan saw its address.
            dockFound = false;
            remoteFound = false;
            // An empty default means that kind of device was never selected; later branches test
            // the lengths.
            String dockAddr = preferences.getString("Select_Dock_Address", "");
            String remoteAddr = preferences.getString("Select_Remote_Address", "");
            BluetoothAdapter adapter = getBluetoothAdapter();
            // getRemoteDevice throws IllegalArgumentException for an address it rejects as
            // malformed; the catch only sets the unavailable flag.
            try {
                dockDevice = adapter.getRemoteDevice(dockAddr);
            } catch (IllegalArgumentException e) {
                new StringBuilder().append("dock error:").append(e);
                dockUnavailable = true;
            }
            try {
                remoteDevice = adapter.getRemoteDevice(remoteAddr);
            } catch (IllegalArgumentException e) {
                new StringBuilder().append("remote error:").append(e);
                remoteUnavailable = true;

            }

            // Compares each scanned address with the saved dock and remote; a device from an
            // earlier run is compared too, because dockDevice and remoteDevice keep their value
            // after a rejected address.
            ArrayList<BluetoothDevice> devices = getScannedDevices();
            if (devices.size() > 0) {
                for (int i = 0; i < devices.size(); i++) {
                    BluetoothDevice device = devices.get(i);
                    if (dockDevice != null && device.getAddress().equals(dockDevice.getAddress())) {
                        dockFound = true;
                    }
                    if (remoteDevice != null && device.getAddress().equals(remoteDevice.getAddress())) {
                        remoteFound = true;
                    }
                }

            } else {

                // Nothing was scanned: the check runs at once and a fresh scan starts 500 ms
                // later, before any saved address is looked at.
                handler.post(checkConnectionTask);
                handler.postDelayed(restartScanTask, 500);
                return;
            }
            // At least one of the two addresses is unsaved, so one of the three cases below
            // applies.
            if (!(dockAddr.length() > 0) || !(remoteAddr.length() > 0)) {
                // Only a dock is saved: connect it after 500 ms, or rescan after 1000 ms if its
                // address was rejected.
                if (dockAddr.length() > 0 && remoteAddr.length() == 0) {

                    if (dockUnavailable) {
                        handler.post(checkConnectionTask);
                        handler.postDelayed(restartScanTask, 1000);
                        return;
                    }
                    handler.postDelayed(connectDockTask, 500);
                    return;
                }


                // Only a remote is saved: the remote connects at 500 ms, and connectDockTask still
                // runs at 1000 ms with whatever dockFound the loop above left.
                if (dockAddr.length() == 0 && remoteAddr.length() > 0) {

                    if (remoteUnavailable) {
                        handler.post(checkConnectionTask);
                        handler.postDelayed(restartScanTask, 1000);
                        return;
                    }
                    handler.post(checkConnectionTask);
                    handler.postDelayed(connectRemoteTask, 500);
                    handler.postDelayed(connectDockTask, 1000);
                    return;
                }

                // Nothing is saved, so no connection is tried and no new scan is scheduled.
                if (dockAddr.length() == 0 && remoteAddr.length() == 0) {
                    return;
                }
            }

            // From here both addresses are saved; the unavailable flags choose among rescanning,
            // one link or both.
            if (dockUnavailable && remoteUnavailable) {
                handler.post(checkConnectionTask);
                handler.postDelayed(restartScanTask, 500);
                return;
            }
            if (!dockUnavailable && remoteUnavailable) {
                handler.postDelayed(connectDockTask, 500);
                return;
            }
            if (dockUnavailable && !remoteUnavailable) {
                handler.postDelayed(connectRemoteTask, 500);
                handler.postDelayed(checkConnectionTask, 1000);
                return;
            }

            // Both addresses are valid: the remote is started at 500 ms and the dock at 1500 ms,
            // one second after the remote.
            handler.postDelayed(connectRemoteTask, 500);
            handler.postDelayed(connectDockTask, 1500);
        }
    };

    private Runnable connectDockTask = new Runnable() {
        @Override
        public void run() {

            // A dock not seen in the scan leads to the check and, 1 s later, a new startScan.
            if (dockFound) {

                // Skips the connect when the dock link is already up; otherwise a check follows
                // 2250 ms after connect is called.
                if (!dockConnection.connected) {
                    // "1" marks the dock, the same flag selectDock passes to connectAddress.
                    dockConnection.connect(dockDevice, "1");
                    handler.postDelayed(checkConnectionTask, 2250);
                }


            } else {
                handler.post(checkConnectionTask);
                handler.postDelayed(restartScanTask, 1000);
            }
        }
    };

    private Runnable connectRemoteTask = new Runnable() {
        @Override
        public void run() {
            // Connects the remote only when the scan saw it and its link is down; unlike the dock,
            // no follow-up check is posted.
            if (remoteFound && !remoteConnection.connected) {
                remoteConnection.connect(remoteDevice, "2");
            }
        }
    };

    private Runnable restartScanTask = new Runnable() {
        @Override
        public void run() {
            // Calls startScan with the listener from the previous scan, which is null if no scan
            // was started with one.
            startScan(scanCallback);
        }
    };

    /**
     * Posted from the scan and connect tasks above, but its body has nothing to run.
     */
    private Runnable checkConnectionTask = new Runnable() {
        @Override
        public void run() {
            // Nothing to notify: BleStateListener declares no callbacks.
        }
    };

    /**
     * The first Context passed in opens the preferences, and later calls reuse that cached
     * instance.
     */
    private static SharedPreferences getBleNamePrefs(Context context) {
        if (bleNamePrefs == null) {
            bleNamePrefs = context.getSharedPreferences("bleNameAddress", Context.MODE_PRIVATE);
        }
        return bleNamePrefs;
    }

    /**
     * Reuses UpgradeInfo fields: fileName holds the type ("1" dock, "2" remote), version holds the
     * Bluetooth address and checksum holds the display name; selectDevice and isInList read the
     * address back from version. forced is set when the entry is the saved device whose link was
     * already up when startScan ran, for example the saved dock that is connected.
     */
    private UpgradeInfo buildInfo(BluetoothDevice device, String deviceType) {
        UpgradeInfo info = new UpgradeInfo();
        info.fileName = deviceType;
        info.version = device.getAddress();
        info.checksum = getDeviceName(activity, device);
        if (deviceType.equals("1")) {
            if (savedDockAddress.length() > 0 && device.getAddress().equals(savedDockAddress)) {
                info.forced = true;
            }
        } else {
            if (savedRemoteAddress.length() > 0 && device.getAddress().equals(savedRemoteAddress)) {
                info.forced = true;
            }
        }
        return info;
    }

    /**
     * Uses the advertised name, or else the name saveDeviceName stored for this address; it
     * returns "" when neither exists, and the scan loop skips such devices.
     */
    public static String getDeviceName(Context context, BluetoothDevice device) {
        String name = device.getName();
        if (TextUtils.isEmpty(name)) {
            String deviceAddress = device.getAddress();
            name = getBleNamePrefs(context).getString(deviceAddress, "");
        }
        return name;
    }

    /**
     * commit writes the name synchronously before returning; its boolean result is not checked.
     */
    public static void saveDeviceName(Context context, String name, String address) {
        getBleNamePrefs(context).edit().putString(address, name).commit();
    }

    /**
     * Acts as a toggle on one controller. If the picked address is the saved one and connected,
     * the link is dropped, the saved address cleared and false reported. If it is saved but down,
     * it is reconnected without saving again. If another device is connected, that one is dropped
     * and the new one connects 100 ms later and is saved. With nothing saved, it connects and
     * saves.
     */
    private void selectDevice(final UpgradeInfo info, final ResultCallback resultCallback,
                              final BleController ble, final String addressKey, final String advanceFlag) {
        final String address = info.version;
        String selected = preferences.getString(addressKey, "");
        if (selected.length() > 0) {
            if (address.equals(selected)) {
                if (ble.connected) {
                    ble.setDeviceName("");
                    ble.disconnect();
                    ble.close();
                    DeviceAddresses.save(activity, "TorroDor", addressKey, "");
                    notifyResult(resultCallback, false);
                } else {
                    connectAddress(address, resultCallback, false, addressKey, ble, advanceFlag);
                }
            } else {
                if (ble.connected) {
                    ble.setDeviceName("");
                    ble.disconnect();
                    ble.close();
                    DeviceAddresses.save(activity, "TorroDor", addressKey, "");
                    // The connect to the new address is posted 100 ms after disconnect and close
                    // on the same controller instead of running straight after them.
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connectAddress(address, resultCallback, true, addressKey, ble, advanceFlag);
                        }
                    }, 100);
                } else {
                    connectAddress(address, resultCallback, true, addressKey, ble, advanceFlag);
                }
            }
        } else {
            connectAddress(address, resultCallback, true, addressKey, ble, advanceFlag);
        }
    }

    /**
     * A null callback is allowed; the result is then simply dropped.
     */
    private static void notifyResult(ResultCallback callback, boolean connect) {
        if (callback != null) {
            callback.onResult(connect);
        }
    }

    /**
     * Stops any scan before connecting. The result is reported as true as soon as connect has been
     * called, before the link is known to be up, so true means a connection attempt began.
     */
    private void connectAddress(String address, ResultCallback resultCallback, boolean remember,
                                String addressKey, BleController ble, String advanceFlag) {
        stopScan();
        BluetoothDevice device = getBluetoothAdapter().getRemoteDevice(address);
        ble.connect(device, advanceFlag);
        String name = BleDockManager.getDeviceName(activity, device);
        // Only a non-empty name is passed to the controller; with no advertised or saved name,
        // setDeviceName is not called.
        if (device != null && !TextUtils.isEmpty(name)) {
            ble.setDeviceName(name);
        }
        if (remember) {
            DeviceAddresses.save(activity, "TorroDor", addressKey, address);
        }
        notifyResult(resultCallback, true);
    }

    /**
     * A linear search by address; duplicates are judged by address alone, not by name.
     */
    private boolean isInScannedDevices(BluetoothDevice device) {
        int size = scannedDevices.size();
        String address = device.getAddress();
        for (int i = 0; i < size; i++) {
            String deviceAddress = scannedDevices.get(i).getAddress();
            if (address.equals(deviceAddress)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares against UpgradeInfo.version, which buildInfo fills with the device address.
     */
    private static boolean isInList(List<UpgradeInfo> foundDevices, BluetoothDevice device) {
        int size = foundDevices.size();
        String address = device.getAddress();
        for (int i = 0; i < size; i++) {
            String deviceAddress = foundDevices.get(i).version;
            if (address.equals(deviceAddress)) {
                return true;
            }
        }
        return false;
    }

    public int getDockLevel() {
        return dockLevel;
    }


    /**
     * Wraps the caller's listener: state 0 first disconnects and closes the dock link through
     * restartDock, then every state, 0 included, is passed on if a listener was given.
     */
    public void setDockStateListener(final BleController.ConnectionStateListener listener) {
        if (dockConnection != null) {
            dockConnection.setStateListener(new BleController.ConnectionStateListener() {
                @Override
                public void onStateChanged(int state) {
                    // State 0 resets the dock link.
                    if (state == 0) {
                        restartDock();
                    }
                    if (listener != null) {
                        listener.onStateChanged(state);
                    }
                }
            });
        }
    }

    /**
     * Does nothing when the constructor got no dock controller.
     */
    public void setDockReadyListener(BleController.ReadyListener readyListener) {
        if (dockConnection != null) {
            dockConnection.setReadyListener(readyListener);
        }
    }


    /**
     * Unlike the listener setters above, this uses dockConnection without a null check, so the
     * constructor must have obtained it. Packets are mapped to ids 800 to 813.
     */
    public void setDockCallback(CommandCallback callback) {
        dockCallback = callback;
        dockConnection.setDockDataListener(new BleController.DockDataListener() {
            @Override
            public void onData(final byte[] data) {
                // Packets that arrive while the activity is gone or finishing are dropped before
                // any work is queued.
                if (activity == null || activity.isFinishing()) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only six-byte packets are handled; null, empty or other-length packets
                        // are ignored.
                        if (data == null || data.length <= 0) return;
                        if (data.length == 6) {
                            // Some branches test the whole packet and others only these first
                            // three bytes; the first matching branch wins, so reordering them can
                            // change which id a packet gets.
                            byte[] cmdPrefix = Arrays.copyOf(data, 3);
                            // Reported as 800 only while the dock link is marked connected.
                            if (IspCommands.matchesPrefix(data, IspCommands.cmd3)) {
                                if (dockConnection != null && dockConnection.connected) {
                                    dockCallback.onCommand(800, data);
                                }

                            } else if (IspCommands.matchesPrefix(cmdPrefix, IspCommands.cmd5)) {
                                // The cmd6 reply is written at once, and 801 is reported one
                                // second later with the same packet.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        dockCallback.onCommand(801, data);
                                    }
                                }, 1000);

                                dockConnection.writeCommand(IspCommands.cmd6);

                            } else if (IspCommands.matchesPrefix(data, IspCommands.cmd42)) {
                                dockCallback.onCommand(802, data);
                            } else if (IspCommands.matchesPrefix(cmdPrefix, IspCommands.cmd7)) {

                                dockCallback.onCommand(803, data);

                                // Byte 3 is the firmware id and byte 4 the version. %02X formats a
                                // byte as unsigned, so byte 4 of 0x96 gives "96" and dockVersion
                                // 150, within 0 to 255.
                                dockFirmwareCode = data[3];

                                // firmware id
                                dockFirmwareId = String.format("%02X", data[3]);

                                // version, hexadecimal to decimal
                                String hexVersion = String.format("%02X", data[4]);
                                dockVersion = Integer.parseInt(hexVersion, 16);
                                new StringBuilder().append("16(Hex):").append(hexVersion).append("  10(Dec)=").append(dockVersion);

                                new StringBuilder().append("FID_Dock:").append(dockFirmwareId);
                                new StringBuilder().append("D_Ver:").append(dockVersion);

                                String logV11 = "FID_Dock:" + dockFirmwareId + "\n";
                                logV11 += "D_Ver:" + dockVersion + "\n";
                                // Appends the firmware id and version, one per line, through
                                // DeviceInfo.appendToFile.
                                DeviceInfo.appendToFile(logV11);

                            } else if (IspCommands.matchesPrefix(data, IspCommands.cmd83)) {
                                dockCallback.onCommand(804, data);
                            } else if (IspCommands.matchesPrefix(data, IspCommands.cmd84)) {
                                dockCallback.onCommand(805, data);
                            } else if (IspCommands.matchesPrefix(data, IspCommands.cmd85)) {
                                dockCallback.onCommand(808, data);
                            } else if (IspCommands.matchesPrefix(data, IspCommands.cmd86)) {
                                dockCallback.onCommand(806, data);
                            } else if (IspCommands.matchesPrefix(data, IspCommands.cmd89)) {
                                dockCallback.onCommand(809, data);
                            } else if (IspCommands.matchesPrefix(data, IspCommands.cmd90)) {
                                dockCallback.onCommand(807, data);
                            } else if (IspCommands.matchesPrefix(data, IspCommands.cmd91)) {
                                dockCallback.onCommand(810, data);
                            } else if (IspCommands.matchesPrefix(data, IspCommands.cmd43)) {
                                dockCallback.onCommand(811, data);
                            } else if (IspCommands.matchesPrefix(cmdPrefix, IspCommands.cmd95)) {

                                // Byte 3 of 0 gives 812 and 1 gives 813; any other value reports
                                // nothing.
                                String zoomLevel = String.format("%02X", data[3]);
                                if (zoomLevel.equals("00")) {
                                    dockCallback.onCommand(812, data);
                                } else if (zoomLevel.equals("01")) {
                                    dockCallback.onCommand(813, data);
                                }

                            }


                        }
                    }
                });
            }
        });
    }


    /**
     * Does nothing when the constructor got no remote controller.
     */
    public void setRemoteReadyListener(BleController.ReadyListener readyListener) {
        if (remoteConnection != null) {
            remoteConnection.setReadyListener(readyListener);
        }
    }

    /**
     * Uses the dock controller, the saved-dock key and connect flag "1"; see selectDevice for the
     * toggle rules.
     */
    public void selectDock(UpgradeInfo info, ResultCallback callback) {
        selectDevice(info, callback, dockConnection, "Select_Dock_Address", "1");
    }

    /** The name the selfie-stick screen uses for selectDock. */
    public void connect(UpgradeInfo info, ResultCallback callback) { selectDock(info, callback); }
    /** The name the dock camera screen uses for selectDock. */
    public void connectDock(UpgradeInfo info, ResultCallback callback) { selectDock(info, callback); }

    /**
     * Starts or stops the LE scan with the shared callback and then reports the new state to the
     * current scan listener, if any.
     */
    public void setScanning(boolean scanning) {
        if (scanning) {
            this.scanning = true;
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            this.scanning = false;
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
        if (scanCallback != null) {
            scanCallback.onScanStateChanged(this.scanning);
        }
    }

    /**
     * Clears all lists and the saved-address markers, then puts the saved dock and remote into
     * scannedDevices first when their links are up, so they are listed even if the scan does not
     * report them and buildInfo can mark them as forced. It needs initBluetooth to have run, as it
     * uses bluetoothAdapter and scannedDevices.
     */
    public void startScan(final ScanListener listener) {
        scanCallback = listener;
        scannedDevices.clear();
        dockDevices.clear();
        remoteDevices.clear();
        savedDockAddress = "";
        savedRemoteAddress = "";
        if (preferences.getString("Select_Dock_Address", "").length() > 0) {
            if (dockConnection.connected) {
                String address = preferences.getString("Select_Dock_Address", "");
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
                scannedDevices.add(device);
                savedDockAddress = address;
            }
        }
        if (preferences.getString("Select_Remote_Address", "").length() > 0) {
            if (remoteConnection.connected) {
                String address = preferences.getString("Select_Remote_Address", "");
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
                scannedDevices.add(device);
                savedRemoteAddress = address;
            }
        }
        // The flag is set before the loop thread starts, so its first check finds it true.
        scanning = true;
        if (listener != null) {
            listener.onScanStateChanged(scanning);
        }
        bluetoothAdapter.startLeScan(leScanCallback);

        // Each call starts its own loop thread; calls made while a scan runs give several loops
        // that poll the same flag and all end when it turns false.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // This loop rebuilds both lists from scannedDevices every 250 ms until scanning
                // turns false; each rebuild runs on the UI thread, where the lists are also
                // handed to the listener.
                while (scanning) {
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The dock test comes first, so a name that passes both the dock
                                // and the remote checks goes only into dockDevices.
                                dockDevices.clear();
                                remoteDevices.clear();
                                for (int i = 0; i < scannedDevices.size(); i++) {
                                    BluetoothDevice device = scannedDevices.get(i);
                                    String name = BleDockManager.getDeviceName(activity, device);
                                    if (!TextUtils.isEmpty(name)) {
                                        if (ProductPrefs.isSupportedProduct(name) && !isInList(dockDevices, device)) {
                                            // Inserting at size() appends, so the lists keep the
                                            // order in which devices were scanned.
                                            dockDevices.add(dockDevices.size(), buildInfo(device, "1"));
                                        } else if (ProductPrefs.isRemoteProduct(name) && !isInList(remoteDevices, device)) {
                                            remoteDevices.add(remoteDevices.size(), buildInfo(device, "2"));
                                        }
                                    }
                                }
                                if (listener != null) {
                                    listener.onDevicesFound(dockDevices, remoteDevices);
                                }
                            }
                        });
                    }
                    try {
                        // An interrupt only prints a stack trace; the loop keeps going until
                        // scanning is false.
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Each call builds a fresh sender for "PTR360D.bin" on the dock link; its replies reach
     * dockUpdater.onResponse through the cmdM111 branch of the dock listener set by
     * setRemoteCallback.
     */
    public void startDockUpdate(IspSender.Listener listener) {
        dockUpdater = new IspSender(activity, dockConnection, "PTR360D.bin");
        dockUpdater.setStatusKeys("dockISPError", "Select_Dock_Address");
        dockUpdater.setListener(listener);
        dockUpdater.start();
    }

    /**
     * Same as the dock update but with "PTR360R.bin" on the remote link; replies come through the
     * cmdM111 branch of setRemoteStatusCallback.
     */
    public void startRemoteUpdate(IspSender.Listener listener) {
        remoteUpdater = new IspSender(activity, remoteConnection, "PTR360R.bin");
        remoteUpdater.setStatusKeys("remoteISPError", "Select_Remote_Address");
        remoteUpdater.setListener(listener);
        remoteUpdater.start();
    }

    /**
     * Must run before any scan. Without the LE feature it returns false and leaves
     * bluetoothAdapter and scannedDevices null; otherwise it creates them. getAdapter can return
     * null, which isBluetoothReady checks.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean initBluetooth() {
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            bleAvailable = false;
        } else {
            bleAvailable = true;
        }
        if (bleAvailable) {
            bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
            scannedDevices = new ArrayList<>();
        }
        return bleAvailable;
    }

    /**
     * Both handlers bind to the calling thread's Looper. Bluetooth is not set up here;
     * initBluetooth has to be called separately.
     */
    public BleDockManager(Activity activity) {
        this.activity = activity;
        preferences = this.activity.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
        uiHandler = new Handler();
        dockDevices = new ArrayList<>();
        remoteDevices = new ArrayList<>();
        DeviceManager manager = DeviceManager.getInstance();
        dockConnection = manager.attachDock(this.activity);
        remoteConnection = manager.attachRemote(this.activity);
    }

    /**
     * Installs the same wrapper as setDockStateListener: state 0 restarts the dock link before the
     * caller's listener sees it.
     */
    public void setDockLinkListener(final BleController.ConnectionStateListener listener) {
        if (dockConnection != null) {
            dockConnection.setStateListener(new BleController.ConnectionStateListener() {
                @Override
                public void onStateChanged(int state) {
                    // State 0 resets the dock link.
                    if (state == 0) {
                        restartDock();
                    }
                    if (listener != null) {
                        listener.onStateChanged(state);
                    }
                }
            });
        }
    }

    /**
     * For the remote link: state 0 disconnects and closes it through restartRemote, then the state
     * is passed on.
     */
    public void setRemoteStateListener(final BleController.ConnectionStateListener listener) {
        if (remoteConnection != null) {
            remoteConnection.setStateListener(new BleController.ConnectionStateListener() {
                @Override
                public void onStateChanged(int state) {
                    // State 0 resets the remote link.
                    if (state == 0) {
                        restartRemote();
                    }
                    if (listener != null) {
                        listener.onStateChanged(state);
                    }
                }
            });
        }
    }

    /**
     * Uses the remote controller, the saved-remote key and connect flag "2".
     */
    public void selectRemote(UpgradeInfo info, ResultCallback callback) {
        selectDevice(info, callback, remoteConnection, "Select_Remote_Address", "2");
    }

    /** The name the dock camera screen uses for selectRemote. */
    public void connectRemote(UpgradeInfo info, ResultCallback callback) { selectRemote(info, callback); }

    /**
     * A null callback leaves everything as it was. The listener is registered on the dock link, so
     * the ids sent to the remote callback come from packets the dock sends; setDockCallback also
     * registers through setDockDataListener on the same link.
     */
    public void setRemoteCallback(CommandCallback callback) {
        if (callback != null) {
            remoteCallback = callback;
            dockConnection.setDockDataListener(new BleController.DockDataListener() {
                @Override
                public void onData(final byte[] data) {
                    if (activity == null || activity.isFinishing()) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            final StringBuilder hexData = new StringBuilder(data.length);
                            for (byte byteChar : data) {
                                hexData.append(String.format("%02X ", byteChar));
                            }
                            new StringBuilder().append("alexReadCmd:").append(hexData);


                            // Only six-byte packets reach the mapping below; null, empty or other
                            // lengths stop here.
                            if (data == null || data.length <= 0) return;

                            if (data.length == 6) {

                                byte[] cmdPrefix = Arrays.copyOf(data, 3);

                                // Reported as 301 only while the dock link is marked connected.
                                if (IspCommands.matchesPrefix(data, IspCommands.cmd3)) {
                                    if (dockConnection != null && dockConnection.connected) {
                                        remoteCallback.onCommand(301, data);
                                    }

                                } else if (IspCommands.matchesPrefix(cmdPrefix, IspCommands.cmd5)) {
                                    // The cmd6 reply goes out at once; 300 is reported one second
                                    // later only if both the dock and the remote links are still
                                    // connected then.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (dockConnection != null &&
                                                    dockConnection.connected &&
                                                    remoteConnection != null &&
                                                    remoteConnection.connected) {
                                                remoteCallback.onCommand(300, data);
                                            }
                                        }
                                    }, 1000);

                                    dockConnection.writeCommand(IspCommands.cmd6);
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmd11)) {
                                    // Sets the per-address flag "dockISPisUpdate" plus the dock
                                    // address to true; the cmdM111 branch reads it and cmdM98
                                    // clears it.
                                    String dockAddr = preferences.getString("Select_Dock_Address", "");
                                    DeviceAddresses.save(activity, "TorroDor", "dockISPisUpdate" + dockAddr, true);

                                    remoteCallback.onCommand(240, data);
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmd14)) {
                                    remoteCallback.onCommand(200, data);
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmd42)) {
                                    remoteCallback.onCommand(210, data);
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmd46)) {
                                    // no action
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmd49a)) {
                                    // Packets cmd49a, cmd49b and cmd50 set dockMode to 1, 2 and 0;
                                    // cmd46 above is matched so that it triggers nothing.
                                    dockMode = 1;
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmd49b)) {
                                    dockMode = 2;
                                } else if (IspCommands.matchesPrefix(cmdPrefix, IspCommands.cmd50)) {
                                    dockMode = 0;
                                } else if (IspCommands.matchesPrefix(cmdPrefix, IspCommands.cmd7)) {
                                    // Besides storing the version, "FD" firmware below 16 gets id
                                    // 220, and "FD" at 20 or more on a non-gimbal dock gets a
                                    // cmd44 request. Versions 16 to 19 get neither; for example
                                    // byte 4 of 0x14 is 20 and sends cmd44.
                                    remoteCallback.onCommand(260, data);

                                    dockFirmwareCode = data[3];

                                    // firmware id
                                    dockFirmwareId = String.format("%02X", data[3]);

                                    // version, hexadecimal to decimal
                                    String hexVersion = String.format("%02X", data[4]);
                                    dockVersion = Integer.parseInt(hexVersion, 16);
                                    new StringBuilder().append("16(Hex):").append(hexVersion).append("  10(Dec)=").append(dockVersion);

                                    new StringBuilder().append("FID_Dock:").append(dockFirmwareId);
                                    new StringBuilder().append("D_Ver:").append(dockVersion);


                                    String logV11 = "FID_Dock:" + dockFirmwareId + "\n";
                                    logV11 += "D_Ver:" + dockVersion + "\n";
                                    DeviceInfo.appendToFile(logV11);

                                    if (dockFirmwareId.equals("FD") && dockVersion >= 0 && dockVersion < 16) {
                                        remoteCallback.onCommand(220, data);
                                    }


                                    if (dockFirmwareId.equals("FD") && dockVersion >= 20 && !ProductTypes.isGimbalDevice(dockConnection)) {
                                        dockConnection.writeCommand(IspCommands.cmd44);
                                    }
                                } else if (IspCommands.matchesPrefix(cmdPrefix, IspCommands.cmd45)) {


                                    // byte 5 of 0x32 gives "32" and dockLevel 50; the level
                                    // updates only under the same "FD", 20 or higher, non-gimbal
                                    // rule, while 267 is always reported.
                                    if (dockFirmwareId.equals("FD") && dockVersion >= 20 && !ProductTypes.isGimbalDevice(dockConnection)) {
                                        dockLevel = Integer.parseInt(String.format("%02X", data[5]), 16);
                                    }
                                    remoteCallback.onCommand(267, data);
                                } else if (Arrays.equals(cmdPrefix, IspCommands.cmdM111)) {
                                    // Matched by exact equality on the three-byte prefix; the
                                    // packet goes to the running dock updater, and 250 is reported
                                    // only while the dock's update flag is set.
                                    if (dockUpdater != null) {
                                        dockUpdater.onResponse(data);
                                    }

                                    String dockAddr = preferences.getString("Select_Dock_Address", "");


                                    boolean dockISPisUpdate = Boolean.valueOf(preferences.getBoolean("dockISPisUpdate" + dockAddr, false));

                                    if (dockISPisUpdate) {
                                        remoteCallback.onCommand(250, data);
                                    }
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmdM98_1)) {
                                    // Tested before cmdM98, so the more specific pattern wins. It
                                    // clears the remote update flag, sends a blank with
                                    // remoteFirmwareCode and stops the remote updater 1.5 s later.
                                    String remoteAddr = preferences.getString("Select_Remote_Address", "");
                                    DeviceAddresses.save(activity, "TorroDor", "remoteISPisUpdate" + remoteAddr, false);
                                    remoteConnection.sendBlank(remoteFirmwareCode);

                                    uiHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (remoteUpdater != null) {
                                                remoteUpdater.stop();
                                            }
                                        }
                                    }, 1500);
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmdM112_1)) {
                                    // Goes to remoteStatusCallback, so setRemoteStatusCallback
                                    // must have been called with a callback before this packet
                                    // arrives.
                                    remoteStatusCallback.onCommand(91, data);
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmdM98)) {
                                    // Ends a dock update: clears the dock flag, sends a blank with
                                    // dockFirmwareCode and stops the dock updater after 1.5 s.
                                    String dockAddr = preferences.getString("Select_Dock_Address", "");
                                    DeviceAddresses.save(activity, "TorroDor", "dockISPisUpdate" + dockAddr, false);

                                    dockConnection.sendBlank(dockFirmwareCode);

                                    uiHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (dockUpdater != null) {
                                                dockUpdater.stop();
                                            }
                                        }
                                    }, 1500);
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmdM112)) {
                                    remoteCallback.onCommand(230, data);

                                } else if (Arrays.equals(cmdPrefix, IspCommands.cmdM95)) {
                                    remoteCallback.onCommand(1000, data);
                                } else if (Arrays.equals(cmdPrefix, IspCommands.cmdM93)) {
                                    remoteCallback.onCommand(1010, data);
                                } else if (Arrays.equals(cmdPrefix, IspCommands.cmdM91)) {
                                    remoteCallback.onCommand(1020, data);
                                } else if (Arrays.equals(cmdPrefix, IspCommands.cmdM90)) {
                                    // A zero byte 3 gives 1030; any other value gives 1035.
                                    if (data[3] == 0) {
                                        remoteCallback.onCommand(1030, data);
                                    } else {
                                        remoteCallback.onCommand(1035, data);
                                    }
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmdM80)) {
                                    remoteCallback.onCommand(1040, data);
                                } else if (Arrays.equals(cmdPrefix, IspCommands.cmd95)) {
                                    // Byte 3 from "00" to "07" maps to 271 to 278, for example
                                    // 0x03 gives 274; higher values report nothing. Here cmd95 is
                                    // tested with Arrays.equals on the prefix, while
                                    // setDockCallback uses matchesPrefix.
                                    String Data = String.format("%02X", data[3]);

                                    if (Data.equals("00")) {
                                        remoteCallback.onCommand(271, data);
                                    } else if (Data.equals("01")) {
                                        remoteCallback.onCommand(272, data);
                                    } else if (Data.equals("02")) {
                                        remoteCallback.onCommand(273, data);
                                    } else if (Data.equals("03")) {
                                        remoteCallback.onCommand(274, data);
                                    } else if (Data.equals("04")) {
                                        remoteCallback.onCommand(275, data);
                                    } else if (Data.equals("05")) {
                                        remoteCallback.onCommand(276, data);
                                    } else if (Data.equals("06")) {
                                        remoteCallback.onCommand(277, data);
                                    } else if (Data.equals("07")) {
                                        remoteCallback.onCommand(278, data);
                                    }
                                } else if (Arrays.equals(cmdPrefix, IspCommands.cmdM18_1a)) {
                                    remoteCallback.onCommand(261, data);
                                } else if (Arrays.equals(cmdPrefix, IspCommands.cmdM18_1b)) {
                                    remoteCallback.onCommand(262, data);
                                } else if (Arrays.equals(cmdPrefix, IspCommands.cmdM18_2a)) {
                                    remoteCallback.onCommand(263, data);
                                } else if (Arrays.equals(cmdPrefix, IspCommands.cmdM18_2b)) {
                                    remoteCallback.onCommand(264, data);
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmdM48)) {
                                    remoteCallback.onCommand(900, data);
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmd83)) {
                                    remoteCallback.onCommand(400, data);
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmd84) || IspCommands.matchesPrefix(data, IspCommands.cmd84_1)) {
                                    remoteCallback.onCommand(401, data);
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmd85)) {
                                    remoteCallback.onCommand(404, data);
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmd86)) {
                                    remoteCallback.onCommand(402, data);
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmd89)) {
                                    remoteCallback.onCommand(405, data);
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmd90)) {
                                    remoteCallback.onCommand(403, data);
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmd91)) {
                                    remoteCallback.onCommand(406, data);
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmd43)) {
                                    remoteCallback.onCommand(407, data);
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmd26)) {
                                    // cmd26 and cmd27 are tested before their _1 patterns, so
                                    // those branches win when both could match.
                                    remoteCallback.onCommand(105, data);
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmd27)) {
                                    remoteCallback.onCommand(104, data);
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmd27_1)) {
                                    remoteCallback.onCommand(266, data);
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmd26_1)) {
                                    remoteCallback.onCommand(265, data);

                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmdM18_1)) {
                                    // The cmdM18_1, _2 and _3a patterns come after the exact
                                    // three-byte cmdM18_1a to _2b checks, so those checks run
                                    // first.
                                    remoteCallback.onCommand(310, data);

                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmdM18_2)) {
                                    remoteCallback.onCommand(311, data);
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmdM18_3a)) {
                                    remoteCallback.onCommand(312, data);

                                }

                            }

                        }
                    });
                }
            });
        }
    }

    /**
     * A null callback changes nothing. This listener reads packets from the remote link, maps them
     * to status ids and can pass a value on to the dock.
     */
    public void setRemoteStatusCallback(CommandCallback callback) {
        if (callback != null) {
            remoteStatusCallback = callback;
            remoteConnection.setRemoteDataListener(new BleController.RemoteDataListener() {
                @Override
                public void onData(final byte[] data) {
                    if (activity == null || activity.isFinishing()) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (data == null || data.length <= 0) return;

                            if (data.length == 6) {

                                byte[] cmdPrefix = Arrays.copyOf(data, 3);

                                // Writes cmd63 and reports 92 at once, reports 100 after 1 s on
                                // handler, then reports 92 again and writes cmdRemoteFollowUp
                                // after 3 s on uiHandler.
                                if (IspCommands.matchesPrefix(data, IspCommands.cmdRemote92)) {
                                    remoteConnection.writeCommand(IspCommands.cmd63);
                                    remoteStatusCallback.onCommand(92, data);
                                    uiHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            remoteStatusCallback.onCommand(92, data);
                                            remoteConnection.writeCommand(IspCommands.cmdRemoteFollowUp);
                                        }
                                    }, 3000);
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            remoteStatusCallback.onCommand(100, data);
                                        }
                                    }, 1000);
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmdRemote101)) {
                                    // Marks "remoteISPisUpdate" plus the remote address true; the
                                    // cmdM111 branch below reads it and the dock listener's
                                    // cmdM98_1 branch clears it.
                                    String remoteAddr = preferences.getString("Select_Remote_Address", "");
                                    DeviceAddresses.save(activity, "TorroDor", "remoteISPisUpdate" + remoteAddr, true);
                                    remoteStatusCallback.onCommand(101, data);
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmdRemote70)) {
                                    remoteStatusCallback.onCommand(70, data);
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmdRemote71)) {
                                    remoteStatusCallback.onCommand(71, data);
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmdRemote72)) {
                                    remoteStatusCallback.onCommand(72, data);
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmdRemote73)) {
                                    remoteStatusCallback.onCommand(73, data);
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmdRemote74)) {
                                    remoteStatusCallback.onCommand(74, data);
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmdRemote75)) {
                                    remoteStatusCallback.onCommand(75, data);
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmdRemote76)) {
                                    remoteStatusCallback.onCommand(76, data);
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmdRemote77)) {
                                    remoteStatusCallback.onCommand(77, data);
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmdRemote78)) {
                                    remoteStatusCallback.onCommand(78, data);
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmd83)) {
                                    remoteStatusCallback.onCommand(10, data);
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmd84)) {
                                    remoteStatusCallback.onCommand(20, data);
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmd85)) {
                                    remoteStatusCallback.onCommand(40, data);
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmd86)) {
                                    remoteStatusCallback.onCommand(30, data);
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmd89)) {
                                    remoteStatusCallback.onCommand(41, data);
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmd90)) {
                                    remoteStatusCallback.onCommand(31, data);
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmd91)) {
                                    remoteStatusCallback.onCommand(50, data);
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmdRemote60)) {
                                    remoteStatusCallback.onCommand(60, data);
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmdRemote61)) {
                                    remoteStatusCallback.onCommand(61, data);
                                } else if (IspCommands.matchesPrefix(cmdPrefix, IspCommands.cmdRemoteVersion)) {
                                    // Parsed as for the dock: byte 3 is the id and byte 4 the
                                    // version. With "FD" firmware, 0xAF gives 175 and reports 90,
                                    // while 0xB0 gives 176 and reports nothing.
                                    remoteFirmwareCode = data[3];

                                    // firmware id
                                    remoteFirmwareId = String.format("%02X", data[3]);

                                    // version, hexadecimal to decimal
                                    String hexVersion = String.format("%02X", data[4]);
                                    remoteVersion = Integer.parseInt(hexVersion, 16);
                                    new StringBuilder().append("16(Hex):").append(hexVersion).append("  10(Dec)=").append(remoteVersion);

                                    new StringBuilder().append("FID_Remo:").append(remoteFirmwareId);
                                    new StringBuilder().append("R_Ver:").append(remoteVersion);

                                    if (remoteFirmwareId.equals("FD") && remoteVersion >= 0 && remoteVersion < 176) {
                                        remoteStatusCallback.onCommand(90, data);
                                    }
                                } else if (Arrays.equals(cmdPrefix, IspCommands.cmdM111)) {
                                    // Replies during a remote update go to remoteUpdater; 102 is
                                    // reported only while the remote's update flag is set.
                                    if (remoteUpdater != null) {
                                        remoteUpdater.onResponse(data);
                                    }

                                    String remoteAddr = preferences.getString("Select_Remote_Address", "");

                                    if (preferences.getBoolean("remoteISPisUpdate" + remoteAddr, false)) {
                                        remoteStatusCallback.onCommand(102, data);
                                    }
                                } else if (Arrays.equals(cmdPrefix, IspCommands.cmdRemoteRelay)) {
                                    String.format("%02X", data[5]);
                                    // Forward byte 5 of the remote packet to the dock.
                                    if (dockConnection != null && dockConnection.connected) {
                                        // relay refers to the IspCommands.cmdDockRelay array
                                        // itself, so writing byte 5 changes that static array,
                                        // which keeps the last relayed value.
                                        byte[] relay = IspCommands.cmdDockRelay;
                                        relay[5] = data[5];
                                        dockConnection.writeCommand(relay);
                                    }
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmd27)) {
                                    // These three give the same ids (104, 105, 265) as the
                                    // matching branches of the dock-link listener in
                                    // setRemoteCallback.
                                    remoteStatusCallback.onCommand(104, data);
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmd26)) {
                                    remoteStatusCallback.onCommand(105, data);
                                } else if (IspCommands.matchesPrefix(data, IspCommands.cmd26_1)) {
                                    remoteStatusCallback.onCommand(265, data);
                                }
                            }
                        }
                    });
                }
            });
        }
    }


    public boolean isBluetoothReady() {
        // True only after initBluetooth found LE support and the manager returned an adapter.
        return bleAvailable && bluetoothAdapter != null;
    }

    public boolean isDockConnected() {
        // Reports false when the constructor got no dock controller.
        return dockConnection != null ? dockConnection.connected : false;
    }

    public boolean isRemoteConnected() {
        return remoteConnection != null ? remoteConnection.connected : false;
    }

    public BleController getDockConnection() {
        return dockConnection;
    }

    /** The dock's link, under the name the dock camera screen hands to the analytics. */
    public BleController getDeviceName() { return getDockConnection(); }

    public BleController getRemoteConnection() {
        return remoteConnection;
    }

    /** The dock's link, as the camera layer calls it. */
    public BleController getDevice() {
        return dockConnection;
    }

    /** Stops any dock movement (STOP). */
    public void stopMoving() {
        if (dockConnection != null && dockConnection.connected) {
            dockConnection.writeCommand(IspCommands.STOP);
        }
    }

    public BluetoothAdapter getBluetoothAdapter() {
        // Null until initBluetooth succeeds; selectDeviceTask and connectAddress call
        // getRemoteDevice on this result.
        return bluetoothAdapter == null ? null : bluetoothAdapter;
    }

    public ArrayList<BluetoothDevice> getScannedDevices() {
        // Null until initBluetooth succeeds; this is the live list, not a copy.
        return scannedDevices;
    }

    /**
     * Does nothing before initBluetooth. Clearing scanning also ends the loop thread started by
     * startScan.
     */
    public void stopScan() {
        if (bluetoothAdapter != null) {
            scanning = false;
            if (scanCallback != null) {
                scanCallback.onScanStateChanged(scanning);
            }
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * Stops scanning, then sends cmd24 followed by cmd41 to a connected dock and cmd62 to a
     * connected remote.
     */
    public void resetDockConnection() {
        stopScan();
        if (dockConnection != null && dockConnection.connected) {
            dockConnection.writeCommand(IspCommands.cmd24);
            dockConnection.writeCommand(IspCommands.cmd41);
        }
        if (remoteConnection != null && remoteConnection.connected) {
            requestRemoteReset();
        }
    }

    /**
     * Only calls close on both controllers; no connection is opened here.
     */
    public void startConnections() {
        if (dockConnection != null) {
            dockConnection.close();
        }
        if (remoteConnection != null) {
            remoteConnection.close();
        }
    }

    /**
     * Disconnects both links without closing them, unlike restartDock and restartRemote, which
     * also close.
     */
    public void stopConnections() {
        if (dockConnection != null) {
            dockConnection.disconnect();
        }
        if (remoteConnection != null) {
            remoteConnection.disconnect();
        }
    }

    /**
     * Disconnects and then closes the dock link; the state listeners call this when the state is
     * 0.
     */
    public void restartDock() {
        if (dockConnection != null) {
            dockConnection.disconnect();
            dockConnection.close();
        }
    }

    public void restartRemote() {
        if (remoteConnection != null) {
            remoteConnection.disconnect();
            remoteConnection.close();
        }
    }

    /**
     * Sends cmd41 only when the dock link is up; onCaptureSaved calls this.
     */
    public void requestDockStatus() {
        if (dockConnection != null && dockConnection.connected) {
            dockConnection.writeCommand(IspCommands.cmd41);
        }
    }

    /** A picture or video was saved: the dock is asked for its status (cmd41), as after a sweep. */
    public void onCaptureSaved() {
        requestDockStatus();
    }

    /**
     * A recording started with the phone held sideways: the dock link is set to 90. BleController
     * swaps the dock's turns only at 180, so 90 and 0 turn it the same way.
     */
    public void onRecordStartLandscape() {
        if (dockConnection != null) {
            dockConnection.setOrientation(90);
        }
    }

    /** A recording started with the phone upright: the dock link is set to 0 (turns not swapped). */
    public void onRecordStartPortrait() {
        if (dockConnection != null) {
            dockConnection.setOrientation(0);
        }
    }

    /**
     * Unlike requestDockStatus, this writes cmd22 whenever a controller exists, without checking
     * that it is connected; the request methods below follow the same pattern.
     */
    public void requestDockInfo() {
        if (dockConnection != null) {
            dockConnection.writeCommand(IspCommands.cmd22);
        }
    }

    public void requestDockVersion() {
        if (dockConnection != null) {
            dockConnection.writeCommand(IspCommands.cmd23);
        }
    }

    public void requestDockReset() {
        if (dockConnection != null) {
            dockConnection.writeCommand(IspCommands.cmd24);
        }
    }

    public void requestRemoteStatus() {
        if (remoteConnection != null) {
            remoteConnection.writeCommand(IspCommands.cmd58);
        }
    }

    public void requestDockUpdateMode() {
        if (dockConnection != null) {
            dockConnection.writeCommand(IspCommands.cmd10);
        }
    }

    public void requestRemoteReset() {
        if (remoteConnection != null) {
            remoteConnection.writeCommand(IspCommands.cmd62);
        }
    }

    /**
     * Writes cmd63 only while the remote link is connected.
     */
    public void cancelRemoteUpdate() {
        if (remoteConnection != null && remoteConnection.connected) {
            remoteConnection.writeCommand(IspCommands.cmd63);
        }
    }

    /**
     * Removes the seven task runnables from handler. Runnables posted to uiHandler, and the
     * anonymous runnables posted to handler by the packet listeners, are not removed here.
     */
    public void cancelPendingTasks() {
        handler.removeCallbacks(scanStartTask);
        handler.removeCallbacks(scanStopTask);
        handler.removeCallbacks(selectDeviceTask);
        handler.removeCallbacks(connectRemoteTask);
        handler.removeCallbacks(connectDockTask);
        handler.removeCallbacks(restartScanTask);
        handler.removeCallbacks(checkConnectionTask);
    }

    /**
     * Declares no methods, so stateListener cannot be notified of anything.
     */
    public static interface BleStateListener {
    }

    /**
     * onDevicesFound is called on the UI thread every 250 ms while scanning, with the live lists
     * rebuilt by startScan.
     */
    public interface ScanListener {
        public void onScanStateChanged(boolean enabled);

        public void onDevicesFound(List<UpgradeInfo> dockList, List<UpgradeInfo> remoteList);
    }

    /**
     * commandId is one of the numeric ids chosen by the packet listeners above; data is the full
     * six-byte packet.
     */
    public static interface CommandCallback {
        public void onCommand(int commandId, byte[] data);
    }

    /**
     * From selectDevice: true means a connect was started, false means the already-connected
     * device was dropped because it was selected again.
     */
    public static interface ResultCallback {
        public void onResult(boolean success);
    }
}
