package com.torrodor.ble;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.widget.Toast;

import java.util.List;
import java.util.UUID;

/**
 * Controller class to talk with a BLE dock or remote.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class BleController {

    private static Activity activity;

    // The dock's and the remote's GATT service, the characteristic the app writes commands to and
    // the one that notifies replies.
    public static final UUID serviceUuid = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID charUuid = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID notifyUuid = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");

    public boolean connected = false;
    private int connectionState = STATE_DISCONNECTED;
    Handler dockHandler = new Handler();
    Handler remoteHandler = new Handler();

    private int orientation = 0;

    private BluetoothGatt gatt;
    private BluetoothDevice device;
    private BluetoothGattService service;
    private BluetoothGattCharacteristic commandCharacteristic;
    private SharedPreferences prefs;

    private String deviceType;

    private BluetoothGattCharacteristic notifyCharacteristic;
    private List<BluetoothGattDescriptor> descriptors;
    private BluetoothGattDescriptor notifyDescriptor;

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTED = 2;

    private DockDataListener dockDataListener;
    private RemoteDataListener remoteDataListener;
    private ConnectionStateListener stateListener;
    private ReadyListener readyListener = null;
    private String lastAddress = "";

    private String deviceName = "";

    public final String getLastAddress() {
        return this.lastAddress;
    }

    /** The device this link last connected to, or null. */
    public final BluetoothDevice getDevice() { return device; }

    /**
     * Set the rotation in degrees; at 180 the direction commands are swapped.
     *
     * @param orientation rotation in degrees
     */
    public final void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Set the current activity context.
     *
     * @param activity activity
     */
    public final void setActivity(Activity activity) {
        BleController.activity = activity;
        this.prefs = BleController.activity.getSharedPreferences("TorroDor",
                Context.MODE_PRIVATE);
    }

    /**
     * Connect to a device with the device type.
     *
     * @param device device to connect
     * @param type device type
     */
    public final void connect(BluetoothDevice device, String type) {
        if (!this.lastAddress.equals(device.getAddress())) {
            this.lastAddress = device.getAddress();
            this.device = device;
            this.deviceType = type;
            this.gatt = device.connectGatt(activity, false, this.gattCallback);
        }
    }

    /**
     * Set dock data listener to the controller.
     *
     * @param listener dock data listener
     */
    public final void setDockDataListener(DockDataListener listener) {
        this.dockDataListener = listener;
    }

    /**
     * Set connection state listener to the controller.
     *
     * @param stateListener connection state listener
     */
    public final void setStateListener(ConnectionStateListener stateListener) {
        this.stateListener = stateListener;
    }

    public final void setReadyListener(ReadyListener listener) {
        this.readyListener = listener;
    }

    /**
     * Set remote data listener to the controller.
     *
     * @param listener remote data listener
     */
    public final void setRemoteDataListener(RemoteDataListener listener) {
        this.remoteDataListener = listener;
    }

    public final void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * BLE Gatt callback.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionState = STATE_CONNECTED;
                // Attempts to discover services after successful connection.
                boolean willDiscover = BleController.this.gatt.discoverServices();
                StringBuilder sb = new StringBuilder("Attempting to start service discovery:");
                sb.append(willDiscover);

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectionState = STATE_DISCONNECTED;
                connected = false;
                disconnect();
                close();
                if (stateListener != null) {
                    stateListener.onStateChanged(status);
                }
            } else {
                connectionState = STATE_DISCONNECTED;
                disconnect();
                close();
                stateListener.onStateChanged(status);
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                service = BleController.this.gatt.getService(serviceUuid);
                commandCharacteristic = service.getCharacteristic(
                        charUuid);

                // telling the device the Android app wants to listen for notifications
                BleController.this.gatt.setCharacteristicNotification(commandCharacteristic, true);
                notifyCharacteristic = service.getCharacteristic(notifyUuid);
                BleController.this.gatt.setCharacteristicNotification(notifyCharacteristic, true);
                descriptors = notifyCharacteristic.getDescriptors();
                notifyDescriptor = descriptors.get(0);
                notifyDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                BleController.this.gatt.writeDescriptor(notifyDescriptor);

                connectionState = STATE_CONNECTED;
                StringBuilder sb = new StringBuilder("mConnectionState ");
                sb.append(connectionState);
                connected = true;
                lastAddress = "";
                if (deviceType.equals("1")) {
                    String dockId = prefs.getString("Select_Dock_Address", "");
                    if (prefs.getBoolean("dockISPisUpdate" + dockId, false)) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(activity,
                                        "Dock restart power！", Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    }

                    if (readyListener != null) {
                        readyListener.onReady();
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dockHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    writeInitCommand();
                                }
                            }, 500);
                        }
                    });
                } else {
                    String remoteId = prefs.getString("Select_Remote_Address",
                            "");
                    if (prefs.getBoolean("remoteISPisUpdate" + remoteId, false)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity,
                                        "Remote restart power！", Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    }
                    if (readyListener != null) {
                        readyListener.onReady();
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            remoteHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    writeCommand(IspCommands.cmd51);
                                }
                            }, 500);
                        }
                    });
                }

            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            if (deviceType.equals("1")) {
                // callback for dock
                byte[] returnArray = characteristic.getValue();
                dockDataListener.onData(returnArray);
            } else if (deviceType.equals("2")) {
                // callback for remote
                byte[] returnArray = characteristic.getValue();
                remoteDataListener.onData(returnArray);
            }
        }

    };

    /**
     * Create (Int/Int) byte's array from two integer, limited to a byte.
     *
     * @param ratioIntX1 int1
     * @param ratioIntX2 int2
     * @return (Int/Int) byte's array
     */
    private static byte[] toRatioBytes(int ratioIntX1, int ratioIntX2) {
        ratioIntX1 = Math.abs(ratioIntX1);
        byte[] result = new byte[2];

        if (ratioIntX1 == 0 || (ratioIntX1 <= 255 && ratioIntX2 <= 255)) {
            result[0] = (byte) ratioIntX1;
            result[1] = (byte) ratioIntX2;
        } else {
            // find the closest fraction with both parts below 255
            float ratio = (float) ratioIntX1 / ratioIntX2;
            int x1 = 0;
            int x2 = 0;
            float lastDif = Float.MAX_VALUE;
            boolean perfect = false;
            for (int i = 1; i < 255 && !perfect; i++) {
                for (int j = 1; j < 255 && !perfect; j++) {
                    float curRatio = (float) i / j;
                    float curDif = Math.abs(curRatio - ratio);
                    if (curDif < lastDif) {
                        x1 = i;
                        x2 = j;
                        if (curDif == 0.0f) {
                            perfect = true;
                            break;
                        }
                        lastDif = curDif;
                    }
                }
            }
            result[0] = (byte) x1;
            result[1] = (byte) x2;
        }
        return result;
    }

    /**
     * Send an empty byte array to the device.
     *
     * @param cmdByte an initial byte
     * @return true for success
     */
    public final boolean sendEmpty(byte cmdByte) {
        byte[] cmd = {};
        return writeCommand(cmd);
    }

    /**
     * Send 6 bytes command to the device.
     *
     * @param cmd character as first byte
     * @param value integer to send
     * @return true for success
     */
    public final boolean sendCommandValue(byte cmd, int value) {
        byte[] bytes = {0x05, (byte) 0xaf, cmd, 0x0a, 0x0, (byte) value};
        return writeCommand(bytes);
    }

    /**
     * Send 6 bytes command to the device.
     *
     * @param cmd character as first byte
     * @param value1 first integer to send
     * @param value2 second integer to send
     * @return true for success
     */
    public final boolean sendCommandPair(byte cmd, int value1, int value2) {
        byte[] bytes = {0x05, (byte) 0xaf, cmd, (byte) value1, (byte) value2, 0x01};
        return writeCommand(bytes);
    }

    /**
     * Send 6 bytes command to the device.
     *
     * @param cmd character as first byte
     * @param value1 first integer to send
     * @param value2 second integer to send
     * @return true for success
     */
    public final boolean sendCommandPairAlt(byte cmd, int value1, int value2) {
        byte[] bytes = {0x05, (byte) 0xaf, cmd, (byte) value1, (byte) value2, 0x02};
        return writeCommand(bytes);
    }

    /**
     * Build and write a speed-pair command.
     *
     * @param speed1 speed1
     * @param speed2 speed2
     * @return true for success
     */
    public final boolean sendSpeedPair(int speed1, int speed2) {
        byte[] cmd = IspCommands.cmd37;
        cmd[3] = (byte) speed1;
        cmd[4] = 0;
        cmd[5] = (byte) speed2;
        return writeCommand(cmd);
    }

    /**
     * Build and write the alternative speed-pair command.
     *
     * @param speed1 speed1
     * @param speed2 speed2
     * @return true for success
     */
    public final boolean sendAltSpeedPair(int speed1, int speed2) {
        byte[] cmd = IspCommands.cmd39;
        cmd[3] = (byte) speed1;
        cmd[4] = 0;
        cmd[5] = (byte) speed2;
        return writeCommand(cmd);
    }

    /**
     * Build and write a command carrying a 16-bit value.
     *
     * @param time value, high byte first
     * @return true for success
     */
    public final boolean sendWordValue(int time) {
        byte[] cmd = IspCommands.cmd99;
        cmd[3] = (byte) ((0xff00 & time) >> 8);
        cmd[4] = (byte) (0xff & time);
        return writeCommand(cmd);
    }

    /**
     * Build and write the alternative command carrying a 16-bit value.
     *
     * @param time value, high byte first
     * @return true for success
     */
    public final boolean sendWordValueAlt(int time) {
        byte[] cmd = IspCommands.cmd100;
        cmd[3] = (byte) ((0xff00 & time) >> 8);
        cmd[4] = (byte) (0xff & time);
        return writeCommand(cmd);
    }

    /**
     * Build and write the command for setting ratio of X over Y.
     *
     * @param rx ratio x
     * @param ry ratio y
     * @return true for success
     */
    public final boolean sendRatio1(int rx, int ry) {
        byte[] cmd = IspCommands.cmd101;
        byte[] ratio = toRatioBytes(rx, ry);
        cmd[3] = ratio[0];
        cmd[4] = ratio[1];
        return writeCommand(cmd);
    }

    /**
     * Build and write the command for setting ratio of X over Y.
     *
     * @param rx ratio x
     * @param ry ratio y
     * @return true for success
     */
    public final boolean sendRatio2(int rx, int ry) {
        byte[] cmd = IspCommands.cmd102;
        byte[] ratio = toRatioBytes(rx, ry);
        cmd[3] = ratio[0];
        cmd[4] = ratio[1];
        return writeCommand(cmd);
    }

    /**
     * Build and write the command for setting ratio of X over Y.
     *
     * @param rx ratio x
     * @param ry ratio y
     * @return true for success
     */
    public final boolean sendRatio3(int rx, int ry) {
        byte[] cmd = IspCommands.cmd103;
        byte[] ratio = toRatioBytes(rx, ry);
        cmd[3] = ratio[0];
        cmd[4] = ratio[1];
        return writeCommand(cmd);
    }

    /**
     * Build and write the command for setting ratio of X over Y.
     *
     * @param rx ratio x
     * @param ry ratio y
     * @return true for success
     */
    public final boolean sendRatio4(int rx, int ry) {
        byte[] cmd = IspCommands.cmd104;
        byte[] ratio = toRatioBytes(rx, ry);
        cmd[3] = ratio[0];
        cmd[4] = ratio[1];
        return writeCommand(cmd);
    }

    /**
     * Build and write a command with a single byte value.
     *
     * @param value byte value
     * @return true for success
     */
    public final boolean sendByteValue(int value) {
        byte[] cmd = IspCommands.cmd19;
        cmd[5] = (byte) value;
        return writeCommand(cmd);
    }

    /**
     * Write the first {@code len} bytes of the given array as a command.
     *
     * @param prefix source bytes
     * @param len length
     * @return true for success
     */
    public final boolean sendPrefix(byte[] prefix, int len) {
        byte[] bytes = new byte[len];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = prefix[i];
        }
        return writeCommand(bytes);
    }

    /**
     * Send an empty byte array to the device.
     *
     * @param cmdByte an initial byte
     * @return true for success
     */
    public final boolean sendBlank(byte cmdByte) {
        byte[] cmd = {};
        return writeCommand(cmd);
    }

    /**
     * Write command to the device.
     *
     * @param command command
     * @return true for success
     */
    public final synchronized boolean writeCommand(byte[] command) {
        boolean result = false;
        if (this.commandCharacteristic != null && this.gatt != null) {
            this.commandCharacteristic.setValue(command);
            result = gatt.writeCharacteristic(this.commandCharacteristic);
            StringBuilder sb = new StringBuilder(command.length);
            for (byte b : command) {
                sb.append(String.format("%02X", b));
            }

            new StringBuilder("devWriteCmd:").append(sb).append(" result:").append(result);
        }
        return result;
    }

    public final String getDeviceName() {
        return this.deviceName;
    }

    /**
     * Disconnect from remote device.
     */
    public final void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
            this.connected = false;
            this.lastAddress = "";
        }
    }

    /**
     * Close this BluetoothGatt client.
     */
    public final void close() {
        if (gatt != null) {
            gatt.close();
            this.gatt = null;
            this.lastAddress = "";
        }
    }

    /** Drops the link: disconnects and closes the GATT client. */
    public final void release() {
        disconnect();
        close();
    }

    public final void writeInitCommand() {
        if (this.gatt != null) {
            byte[] bytes = IspCommands.cmdDockInit;
            this.commandCharacteristic.setValue(bytes);
            this.gatt.writeCharacteristic(this.commandCharacteristic);
        }
    }

    /**
     * Send direction command A.
     *
     * @return true for success, false otherwise.
     */
    public final boolean sendDirectionA() {
        byte[] bytes;
        if (this.orientation == 180) {
            bytes = IspCommands.cmd36;
        } else {
            bytes = IspCommands.cmd34;
        }
        bytes[3] = 0;
        bytes[4] = 0x02;
        bytes[5] = 0x02;
        return writeCommand(bytes);
    }

    /**
     * Send direction command B.
     *
     * @return true for success, false otherwise.
     */
    public final boolean sendDirectionB() {
        byte[] bytes = IspCommands.cmd35;
        bytes[3] = 1;
        bytes[4] = 0;
        bytes[5] = 0x02;
        return writeCommand(bytes);
    }

    /**
     * Send direction command C.
     *
     * @return true for success, false otherwise.
     */
    public final boolean sendDirectionC() {
        byte[] bytes;
        if (this.orientation == 180) {
            bytes = IspCommands.cmd34;
        } else {
            bytes = IspCommands.cmd36;
        }
        bytes[3] = 0;
        bytes[4] = 0x02;
        bytes[5] = 0x02;
        return writeCommand(bytes);
    }

    /**
     * Send direction command D.
     *
     * @return true for success, false otherwise.
     */
    public final boolean sendDirectionD() {
        byte[] bytes;
        if (this.orientation == 180) {
            bytes = IspCommands.cmd40;
        } else {
            bytes = IspCommands.cmd38;
        }
        bytes[3] = 0;
        bytes[4] = 0x02;
        bytes[5] = 0x01;
        return writeCommand(bytes);
    }

    /**
     * Send direction command E.
     *
     * @return true for success, false otherwise.
     */
    public final boolean sendDirectionE() {
        byte[] bytes;
        if (this.orientation == 180) {
            bytes = IspCommands.cmd38;
        } else {
            bytes = IspCommands.cmd40;
        }
        bytes[3] = 0;
        bytes[4] = 0x02;
        bytes[5] = 0x01;
        return writeCommand(bytes);
    }

    /**
     * Send status request.
     *
     * @return true for success.
     */
    public final boolean sendStatusRequest() {
        byte[] cmd = IspCommands.cmd33;
        cmd[3] = 1;
        cmd[4] = 0x00;
        cmd[5] = 0x02;
        return writeCommand(cmd);
    }

    /** Writes a command as it is; the name the camera layer uses for writeCommand. */
    public final boolean sendCommand(byte[] command) {
        return writeCommand(command);
    }

    /** A direction key (37 to 40) with its two values: {05 AF key value1 value2 01}. */
    public final boolean sendKeyCommand(byte key, int value1, int value2) {
        return sendCommandPair(key, value1, value2);
    }

    /** Object tracking: the direction key and the steps on each axis, sent as a key frame. */
    public final boolean sendTrackingCommand(byte key, int stepX, int stepY) {
        return sendCommandPair(key, stepX, stepY);
    }

    /*
     * Turns. The direction writers above send left (A, cmd34) and right (C, cmd36) at speed 2 in
     * byte 5, and left (D, cmd38) and right (E, cmd40) at speed 1; each pair swaps when the phone
     * is upside down. The fast turns send the A and C frames with speed 3. Seen from above,
     * clockwise is a turn to the right.
     */
    public final boolean turnLeft() {
        return sendDirectionA();
    }

    public final boolean turnRight() {
        return sendDirectionC();
    }

    public final boolean turnLeftSlow() {
        return sendDirectionD();
    }

    public final boolean turnRightSlow() {
        return sendDirectionE();
    }

    public final boolean turnLeftFast() {
        return writeCommand(new byte[] {0x05, (byte) 0xAF, (orientation == 180 ? IspCommands.cmd36 : IspCommands.cmd34)[2], 0, 0x02, 0x03});
    }

    public final boolean turnRightFast() {
        return writeCommand(new byte[] {0x05, (byte) 0xAF, (orientation == 180 ? IspCommands.cmd34 : IspCommands.cmd36)[2], 0, 0x02, 0x03});
    }

    public final boolean panClockwise() {
        return turnRight();
    }

    public final boolean panCounterClockwise() {
        return turnLeft();
    }

    /**
     * Dock modes: 1 follows the front camera, 2 the rear one. The dock answers with cmd49a or
     * cmd49b, which set BleDockManager.dockMode; the mode goes out in byte 3.
     */
    public final boolean switchToFrontCameraMode() {
        return writeCommand(new byte[] {0x05, (byte) 0xAF, IspCommands.cmd49a[2], 0x01, 0, 0});
    }

    public final boolean switchToRearCameraMode() {
        return writeCommand(new byte[] {0x05, (byte) 0xAF, IspCommands.cmd49b[2], 0x02, 0, 0});
    }

    /**
     * Remote data listener.
     */
    public interface RemoteDataListener {

        /**
         * get the data of remote.
         * @param data the data of remote
         */
        void onData(byte[] data);
    }

    /**
     * Dock data listener.
     */
    public interface DockDataListener {
        /**
         * get the data of dock.
         * @param data the data of dock
         */
        void onData(byte[] data);
    }

    /**
     * Connection state listener.
     */
    public interface ConnectionStateListener {
        /**
         * to know the state changed.
         * @param status the status of changed
         */
        void onStateChanged(int status);
    }

    /**
     * Interface for a listener that will get result of the 'ready' events when
     * connecting to devices.
     */
    public interface ReadyListener {
        /**
         * to know the callback is ready.
         */
        void onReady();
    }
}
