/*
 * Stand-in for the BLE dock and remote, devices that can't be had here. It runs on Robolectric's
 * Bluetooth shadows: it gives the adapter a device with a dock's or a remote's name, advertises it
 * to the running LE scans, serves the GATT service with its write and notify characteristics, and
 * answers what the app writes: the dock's init (cmdDockInit -> cmd3) and the remote's handshake
 * (cmd51 -> cmd52), version (cmd23 -> cmd7 FID VER), status (cmd41 -> cmd42), update mode (cmd10
 * -> cmd11), firmware chunks (one cmdM111 ACK each, SEQ and XOR of the chunk, then cmdM98 on the
 * dock link), and gimbal moves and readings. Gimbal replies: pan done cmdM95, tilt done cmdM93,
 * pan reading cmdM91 and tilt reading cmdM80, each with the degrees in bytes 3-4. Notifications
 * reach the app on the main looper, as a binder callback would.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torrodor.ble.BleController;
import com.torrodor.ble.IspCommands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public final class StandInDevice {
    /** What the radio takes to deliver a frame, on the main looper's clock. */
    private static final long RADIO_DELAY_MS = 10;
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final List<StandInDevice> DEVICES = Collections.synchronizedList(new ArrayList<StandInDevice>());

    public final String name;
    public final String address;
    public final boolean remote;
    /** Firmware id and version sent in the version reply. */
    public int firmwareId = 0x11;
    public int version = 20;
    /** Gimbal position in degrees. */
    public volatile int pan;
    public volatile int tilt;
    /** The 6-byte commands the app wrote, in order. */
    public final List<byte[]> commands = Collections.synchronizedList(new ArrayList<byte[]>());
    /** Firmware bytes received. */
    public volatile int firmwareBytes;
    public volatile boolean firmwareDone;

    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private int sequence;

    public StandInDevice(String name, String address, boolean remote) {
        this.name = name;
        this.address = address;
        this.remote = remote;
    }

    /** Makes the device known to the phone's Bluetooth adapter. */
    public StandInDevice install(Context context) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        DEVICES.add(this);
        return this;
    }

    /** Forgets every installed device (a new test's adapter starts empty). */
    public static void clear() {
        DEVICES.clear();
    }

    /** One advertisement, heard by every LE scan that runs now. */
    public void advertise() {
        // Only scans started with startLeScan hear this, BluetoothLeScanner scans hear nothing,
        // and the scan record is empty, unlike a real advertisement.
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            scan.onLeScan(device, -50, new byte[0]);
        }
    }

    public boolean isLinked() {
        return gatt != null;
    }

    /** The device goes out of range or off: the link drops. */
    public void powerOff() {
        final BluetoothGatt link = gatt;
        gatt = null;
        if (link != null) {
            // A link lost to range usually reports status 8 (connection timeout) on a phone, not
            // GATT_SUCCESS.
            main.postDelayed(() -> app.onConnectionStateChange(link, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED), RADIO_DELAY_MS);
        }
    }

    /** A button of the remote: sends its key frame (cmdRemote70..78, key 0..8). */
    public void pressKey(int key) {
        byte[] frame = Arrays.copyOf(IspCommands.cmdRemote70, 6);
        frame[2] = (byte) (frame[2] + key);
        notifyApp(frame);
    }

    /** The dock asks whether the app is alive (cmd5); the app answers cmd6. */
    public void ping() {
        notifyApp(frame(IspCommands.cmd5, 0, 0, 0));
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(BleController.serviceUuid,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(BleController.charUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BleController.notifyUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(command);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(command);
        shadow.allowCharacteristicNotification(notify);
        app = shadow.getGattCallback();
        final BluetoothGattCallback appCallback = app;
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                appCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                appCallback.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                appCallback.onCharacteristicWrite(g, c, status);
                received(c.getValue());
            }
        });
        main.postDelayed(() -> {
            if (gatt == newGatt) {
                appCallback.onConnectionStateChange(newGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            }
        }, RADIO_DELAY_MS);
    }

    private synchronized void received(byte[] value) {
        if (value == null || value.length == 0) {
            return;
        }
        if (value.length != 6 || value[0] != 0x05 || value[1] != (byte) 0xAF) {
            firmwareChunk(value);
            return;
        }
        commands.add(value.clone());
        int cmd = value[2] & 0xff;
        int word = ((value[3] & 0xff) << 8) | (value[4] & 0xff);
        if (cmd == (IspCommands.cmdDockInit[2] & 0xff) && !remote) {
            notifyApp(frame(IspCommands.cmd3, 0, 0, 0));
        } else if (cmd == (IspCommands.cmd51[2] & 0xff) && remote) {
            notifyApp(frame(IspCommands.cmd52, 0, 0, 0));
        } else if (cmd == (IspCommands.cmd23[2] & 0xff)) {
            notifyApp(frame(IspCommands.cmd7, firmwareId, version, 0));
        } else if (cmd == (IspCommands.cmd41[2] & 0xff)) {
            notifyApp(frame(IspCommands.cmd42, 0, 0, 0));
        } else if (cmd == (IspCommands.cmd10[2] & 0xff)) {
            sequence = 0;
            notifyApp(frame(IspCommands.cmd11, 0, 0, 0));
        } else if (cmd == (IspCommands.cmd99[2] & 0xff)) {
            pan = word;
            notifyApp(frame(IspCommands.cmdM95, value[3], value[4], 0));
        } else if (cmd == (IspCommands.cmd100[2] & 0xff)) {
            tilt = word;
            notifyApp(frame(IspCommands.cmdM93, value[3], value[4], 0));
        } else if (cmd == (IspCommands.cmd97[2] & 0xff)) {
            notifyApp(frame(IspCommands.cmdM91, pan >> 8, pan, 0));
        } else if (cmd == (IspCommands.cmd98[2] & 0xff)) {
            notifyApp(frame(IspCommands.cmdM80, tilt >> 8, tilt, 0));
        } else if (cmd == (IspCommands.cmd101[2] & 0xff)) {
            pan = (pan + (value[3] & 0xff)) % 360;
        } else if (cmd == (IspCommands.cmd102[2] & 0xff)) {
            pan = (pan - (value[3] & 0xff) + 360) % 360;
        } else if (cmd == (IspCommands.cmd103[2] & 0xff)) {
            tilt = (tilt + (value[3] & 0xff)) % 360;
        } else if (cmd == (IspCommands.cmd104[2] & 0xff)) {
            tilt = (tilt - (value[3] & 0xff) + 360) % 360;
        }
    }

    /** ACKs each chunk with its sequence number and XOR; a short chunk is the last one. */
    private void firmwareChunk(byte[] chunk) {
        byte[] padded = Arrays.copyOf(chunk, 20);
        byte xor = padded[0];
        for (int i = 1; i < padded.length; i++) {
            xor ^= padded[i];
        }
        firmwareBytes += chunk.length;
        notifyApp(frame(IspCommands.cmdM111, sequence, 0, xor));
        sequence = (sequence + 1) % 256;
        if (chunk.length < 20) {
            firmwareDone = true;
            StandInDevice dock = remote ? linkedDock() : this;
            if (dock != null) {
                dock.notifyApp(frame(IspCommands.cmdM98, remote ? 1 : 0, 0, 0));
            }
        }
    }

    private static StandInDevice linkedDock() {
        synchronized (DEVICES) {
            for (StandInDevice d : DEVICES) {
                if (!d.remote && d.gatt != null) {
                    return d;
                }
            }
        }
        return null;
    }

    private static byte[] frame(byte[] template, int p1, int p2, int p3) {
        byte[] frame = Arrays.copyOf(template, 6);
        frame[3] = (byte) p1;
        frame[4] = (byte) p2;
        frame[5] = (byte) p3;
        return frame;
    }

    /** Notifies on the notify characteristic; the app gets it on the main looper. */
    public void notifyApp(final byte[] value) {
        final BluetoothGatt link = gatt;
        if (link == null) {
            return;
        }
        // A fresh characteristic, not the instance in the discovered service that a phone passes,
        // so checks by identity fail here.
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BleController.notifyUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.setValue(value.clone());
        // Sent whether or not the app enabled notifications; on a phone they arrive only after
        // setCharacteristicNotification and the CCCD write, and by default on a binder thread.
        main.postDelayed(() -> app.onCharacteristicChanged(link, notify), RADIO_DELAY_MS);
    }
}
