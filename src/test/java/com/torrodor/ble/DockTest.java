package com.torrodor.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ListView;

import com.galnovio.wonderfie.TestSupport;
import com.torrodor.analytics.BleScanner;
import com.torrodor.application.DeviceManager;
import com.torrodor.device.DevicePicker;
import com.torrodor.device.ScanList;
import com.torrodor.gimbal.GimbalPosition;
import com.torrodor.gimbal.SweepController;
import com.torrodor.lib.DeviceAddresses;
import com.torrodor.ui.R;
import com.torrodor.util.ProductPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInDevice;

@RunWith(RobolectricTestRunner.class)
public class DockTest {
    /**
     * These two addresses are what DeviceAddresses is expected to hold once the devices have been
     * picked.
     */
    private static final String DOCK = "00:11:22:33:44:01";
    private static final String REMOTE = "00:11:22:33:44:02";

    /**
     * The dock is built with false and the remote with true; both are installed into the
     * application before each test.
     */
    private StandInDevice dock;
    private StandInDevice remote;
    /** Callback ids the app raised, in order. */
    private final List<Integer> ids = Collections.synchronizedList(new ArrayList<Integer>());

    @Before
    public void devicesInRange() {
        TestSupport.bluetoothOn();
        ProductPrefs.saveChoiceProduct(RuntimeEnvironment.getApplication(), "Genie_Ading");
        dock = new StandInDevice("Genie-Dock", DOCK, false).install(RuntimeEnvironment.getApplication());
        remote = new StandInDevice("Genie-Rmt", REMOTE, true).install(RuntimeEnvironment.getApplication());
    }

    private BleDockManager manager(Activity activity) {
        // initBluetooth runs before the callbacks are set. Only the dock and remote-status
        // callbacks go to `ids`; the firmware and sweep tests set the remote callback themselves
        // on managers built without this helper.
        BleDockManager manager = new BleDockManager(activity);
        manager.initBluetooth();
        manager.setDockCallback((id, data) -> ids.add(id));
        manager.setRemoteStatusCallback((id, data) -> ids.add(id));
        return manager;
    }

    /** Opens the device list, lets both devices advertise and picks them; returns the list screen. */
    private ScanList connectBoth() throws Exception {
        // Both devices advertise, and 400 ms of scheduled work lets them show up in the two lists.
        // A row item's getChecksum holds the advertised name, which is how each row is identified.
        ScanList list = Robolectric.buildActivity(ScanList.class).setup().get();
        manager(list);
        dock.advertise();
        remote.advertise();
        TestSupport.run(400);
        ListView docks = (ListView) list.findViewById(R.id.dock_list);
        ListView remotes = (ListView) list.findViewById(R.id.remote_list);
        assertEquals(1, docks.getAdapter().getCount());
        assertEquals("Genie-Dock", ((UpgradeInfo) docks.getAdapter().getItem(0)).getChecksum());
        assertEquals("Genie-Rmt", ((UpgradeInfo) remotes.getAdapter().getItem(0)).getChecksum());

        Thread.sleep(1000);
        // The dock is picked before the remote, with 700 ms after each click for its connection to
        // finish.
        docks.performItemClick(null, 0, 0);
        TestSupport.run(700);
        remotes.performItemClick(null, 0, 0);
        TestSupport.run(700);
        return list;
    }

    @Test
    public void theDeviceListConnectsTheChosenDockAndRemoteAndReconnectsTheSavedDock() throws Exception {
        ScanList list = connectBoth();
        // attachDock returns the dock's controller, and the same object is checked again after the
        // reconnect.
        BleController dockLink = DeviceManager.getInstance().attachDock(list);
        assertTrue(dockLink.connected);
        assertTrue(DeviceManager.getInstance().attachRemote(list).connected);
        assertEquals(DOCK, DeviceAddresses.getDockAddress(list));
        assertEquals(REMOTE, DeviceAddresses.getSecondaryAddress(list));
        assertTrue(ids.contains(800));
        assertEquals("Genie-Dock", dockLink.getDeviceName());

        // After the power loss the list is cleared, so a new 800 proves the reconnect raised it
        // again. Clicking the dock row again must reconnect the same controller and keep the saved
        // address.
        dock.powerOff();
        TestSupport.run(100);
        assertFalse(dockLink.connected);
        ids.clear();
        Thread.sleep(1000);
        ((ListView) list.findViewById(R.id.dock_list)).performItemClick(null, 0, 0);
        TestSupport.run(700);
        assertTrue(dockLink.connected);
        assertTrue(ids.contains(800));
        assertEquals(DOCK, DeviceAddresses.getDockAddress(list));
    }

    @Test
    public void theBackgroundScanFillsTheDevicePickerAndAPickedDockConnects() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final BleDockManager manager = manager(activity);
        // Stands in for the picker's layout with one view per id. Only android.R.id.list is a
        // ListView, because its rows are read and clicked below.
        FrameLayout container = new FrameLayout(activity);
        for (int id : new int[] {android.R.id.list, R.id.empty_view, R.id.close_button, R.id.refresh_button, R.id.popup,
                R.id.arrow}) {
            View view = id == android.R.id.list ? new ListView(activity) : new View(activity);
            view.setId(id);
            container.addView(view, new FrameLayout.LayoutParams(100, 100));
        }
        final DevicePicker picker = new DevicePicker(activity, container, manager);
        // Selections are forwarded to the manager with a null second argument; rescan and hide do
        // nothing here.
        picker.setListener(new DevicePicker.Listener() {
            public void onDockSelected(UpgradeInfo device) {
                manager.selectDock(device, null);
            }

            public void onRemoteSelected(UpgradeInfo device) {
                manager.selectRemote(device, null);
            }

            public void onRescan() {
            }

            public void onHidden() {
            }
        });
        picker.show();
        BleScanner scanner = new BleScanner(activity, "Genie_Ading");
        scanner.setListener(new BleScanner.BleScanListener() {
            public void onReady() {
            }

            public void onDevicesFound(Map<String, BluetoothDevice> docks, Map<String, BluetoothDevice> remotes) {
                picker.updateDevices(docks, remotes);
            }

            public void onError(boolean openEnabled, boolean resume) {
            }
        });
        // The scanner starts 50 ms before the dock advertises, and the remote follows 100 ms
        // later. A further 1300 ms passes before stopping, so updateDevices has both devices.
        scanner.start();
        TestSupport.run(50);
        dock.advertise();
        TestSupport.run(100);
        remote.advertise();
        TestSupport.run(1300);
        scanner.stop();

        ListView rows = (ListView) container.findViewById(android.R.id.list);
        // The list is expected to hold four rows with the dock at position 1. The row is built
        // fresh with getView, and clicking it must lead to a connected dock and id 800.
        assertEquals(4, rows.getAdapter().getCount());
        View dockRow = rows.getAdapter().getView(1, null, rows);
        assertEquals("Genie-Dock", ((TextView) dockRow.findViewById(android.R.id.text1)).getText().toString());
        dockRow.performClick();
        TestSupport.run(700);
        assertTrue(manager.isDockConnected());
        assertTrue(ids.contains(800));
    }

    @Test
    public void framesReachTheirCallbacksAndCommandsGoOutAsFrames() throws Exception {
        ScanList list = connectBoth();
        // This second manager is made after connectBoth and reaches the existing link via
        // getDockConnection. The list is cleared, so only ids from frames sent after this point
        // count.
        BleDockManager manager = manager(list);
        ids.clear();

        // A ping must raise 801 within 1.2 s, and the last command the dock received must equal
        // IspCommands.cmd6.
        dock.ping();
        TestSupport.run(1200);
        assertTrue(ids.contains(801));
        assertArrayEquals(IspCommands.cmd6, dock.commands.get(dock.commands.size() - 1));

        dock.version = 21;
        manager.requestDockVersion();
        TestSupport.run(100);
        assertTrue(ids.contains(803));
        assertEquals(21, manager.dockVersion);
        assertEquals("11", manager.dockFirmwareId);

        // A status request and a key press on the remote within the same 100 ms must raise 802 and
        // 73.
        manager.requestDockStatus();
        remote.pressKey(3);
        TestSupport.run(100);
        assertTrue(ids.contains(802));
        assertTrue(ids.contains(73));

        // Commands are read from this index on, so earlier traffic does not matter. Each frame is
        // six bytes starting 5, 0xAF, then the command byte. For example, sendCommandPair(0x25, 4,
        // 2) gives {5, AF, 25, 4, 2, 1} and sendSpeedPair(3, 7) gives {5, AF, 25, 3, 0, 7}.
        int before = dock.commands.size();
        BleController link = manager.getDockConnection();
        link.sendDirectionA();
        link.sendCommandPair((byte) 0x25, 4, 2);
        link.sendSpeedPair(3, 7);
        assertArrayEquals(new byte[] {5, (byte) 0xAF, 0x22, 0, 2, 2}, dock.commands.get(before));
        assertArrayEquals(new byte[] {5, (byte) 0xAF, 0x25, 4, 2, 1}, dock.commands.get(before + 1));
        assertArrayEquals(new byte[] {5, (byte) 0xAF, 0x25, 3, 0, 7}, dock.commands.get(before + 2));
    }

    @Test
    public void firmwareGoesToTheDockAndTheRemoteChunkByChunk() throws Exception {
        ScanList list = connectBoth();
        // This manager is built without initBluetooth; only the remote and remote-status callbacks
        // feed `ids`.
        BleDockManager manager = new BleDockManager(list);
        manager.setRemoteCallback((id, data) -> ids.add(id));
        manager.setRemoteStatusCallback((id, data) -> ids.add(id));
        for (boolean toRemote : new boolean[] {false, true}) {
            // One-element and two-element arrays let the anonymous listener write results back:
            // stopped[0] is set by onStop and stopped[1] by onFailure.
            final int[] start = {-1};
            final List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>());
            final boolean[] stopped = {false, false};
            IspSender.Listener listener = new IspSender.Listener() {
                public void onFailure() {
                    stopped[1] = true;
                }

                public void onStart(int totalLength) {
                    start[0] = totalLength;
                }

                public void onStop() {
                    stopped[0] = true;
                }

                public void onProgress(int bytesRead) {
                    progress.add(bytesRead);
                }
            };
            if (toRemote) {
                manager.startRemoteUpdate(listener);
            } else {
                manager.startDockUpdate(listener);
            }
            StandInDevice target = toRemote ? remote : dock;
            // Polls for at most 100 × 100 ms = 10 s and ends early on a stop or a failure.
            for (int i = 0; i < 100 && !stopped[0] && !stopped[1]; i++) {
                TestSupport.run(100);
            }
            assertFalse(stopped[1]);
            assertTrue(stopped[0]);
            assertEquals(toRemote ? 130 : 190, start[0]);
            assertEquals(start[0], target.firmwareBytes);
            assertTrue(target.firmwareDone);
            assertEquals(start[0] / 20, progress.size());
        }
    }

    @Test
    public void configCommandsApplyEachKeyThatNamesATemplateAndSkipTheRest() {
        // The IspCommands templates are static, so the originals are saved and put back in
        // finally. Without that, later tests such as the cmd6 check would see the overridden
        // bytes.
        byte[] cmd95 = IspCommands.cmd95, cmdM48 = IspCommands.cmdM48, cmd50 = IspCommands.cmd50_2;
        Properties section = new Properties();
        // "nope" and "bo" name no template and must be passed over without error. Each value is a
        // comma list of hex bytes, e.g. "05,AF,03" becomes {0x05, 0xAF, 0x03}.
        section.setProperty("nope", "05,AF,01");
        section.setProperty("bo", "05,AF,02");
        section.setProperty("cmd95", "05,AF,03");
        section.setProperty("cmdM48", "05,AF,04");
        section.setProperty("cmd50_2", "05,AF,05");
        try {
            IspCommands.setCommands(section);
            assertArrayEquals(new byte[] {0x05, (byte) 0xAF, 0x03}, IspCommands.cmd95);
            assertArrayEquals(new byte[] {0x05, (byte) 0xAF, 0x04}, IspCommands.cmdM48);
            assertArrayEquals(new byte[] {0x05, (byte) 0xAF, 0x05}, IspCommands.cmd50_2);
        } finally {
            IspCommands.cmd95 = cmd95;
            IspCommands.cmdM48 = cmdM48;
            IspCommands.cmd50_2 = cmd50;
        }
    }

    @Test
    public void aSweepVisitsEachPositionInTurn() throws Exception {
        ScanList list = connectBoth();
        BleDockManager manager = new BleDockManager(list);
        final SweepController sweep = new SweepController(manager);
        // The sweep only moves on when told: remote id 1000 reports pan done and 1010 reports tilt
        // done.
        manager.setRemoteCallback((id, data) -> {
            if (id == 1000) {
                sweep.onPanDone();
            } else if (id == 1010) {
                sweep.onTiltDone();
            }
        });
        final List<Integer> reached = Collections.synchronizedList(new ArrayList<Integer>());
        sweep.setListener(reached::add);
        List<GimbalPosition> positions = new ArrayList<GimbalPosition>();
        for (int[] p : new int[][] {{90, 10}, {180, 20}}) {
            GimbalPosition position = new GimbalPosition();
            position.setPan(p[0]);
            position.setTilt(p[1]);
            positions.add(position);
        }
        // The sweep starts at index 0, and the listener records each index reached. The test polls
        // up to 5 s for both, then the dock must rest at the last position, pan 180 and tilt 20.
        sweep.sweep(positions, 0);
        for (int i = 0; i < 50 && reached.size() < 2; i++) {
            TestSupport.run(100);
        }
        assertEquals(List.of(0, 1), reached);
        assertEquals(180, dock.pan);
        assertEquals(20, dock.tilt);
    }
}
