/*
 * Builds a test fixture in which the dock is already connected. It turns Bluetooth on and stores a
 * product choice. It installs two StandInDevice objects, the second with its flag set to true, and
 * opens ScanList with a BleDockManager that has empty callbacks. It then lets both devices
 * advertise and clicks row 0 of the dock list and then of the remote list. Tests take
 * dock.commands.size() as a start index before they act, then read only the newer frames through
 * framesSince. cameraFacing sets which way camera 0 faces through Robolectric's ShadowCamera.
 */
package com.torrodor.camera;

import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.widget.ListView;

import com.galnovio.wonderfie.TestSupport;
import com.torrodor.ble.BleDockManager;
import com.torrodor.device.ScanList;
import com.torrodor.ui.R;
import com.torrodor.util.ProductPrefs;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import standin.StandInDevice;

/** A stand-in dock and remote, picked in the device list and connected, as in DockTest. */
final class ConnectedDock {
    final StandInDevice dock;
    final StandInDevice remote;
    final ScanList activity;
    final BleDockManager manager;

    ConnectedDock() throws Exception {
        TestSupport.bluetoothOn();
        ProductPrefs.saveChoiceProduct(RuntimeEnvironment.getApplication(), "Genie_Ading");
        dock = new StandInDevice("Genie-Dock", "00:11:22:33:44:01", false).install(RuntimeEnvironment.getApplication());
        remote = new StandInDevice("Genie-Rmt", "00:11:22:33:44:02", true).install(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(ScanList.class).setup().get();
        manager = new BleDockManager(activity);
        manager.initBluetooth();
        // Both callbacks do nothing here; a test that needs remote events replaces the status
        // callback, as remoteKeysTurnTheDockMirroredForTheFrontCamera does.
        manager.setDockCallback((id, data) -> { });
        manager.setRemoteStatusCallback((id, data) -> { });
        dock.advertise();
        remote.advertise();
        // A scheduled run and then a real one-second sleep come before the clicks, so that rows
        // exist in the lists; position 0 of each list is the row clicked.
        TestSupport.run(400);
        Thread.sleep(1000);
        ((ListView) activity.findViewById(R.id.dock_list)).performItemClick(null, 0, 0);
        TestSupport.run(700);
        ((ListView) activity.findViewById(R.id.remote_list)).performItemClick(null, 0, 0);
        TestSupport.run(700);
        // Construction fails unless the dock connected, so every test using this fixture starts
        // from a connected dock.
        assertTrue(manager.isDockConnected());
    }

    /** The frames the dock got since index from whose command byte is one of cmds. */
    List<String> framesSince(int from, int... cmds) {
        List<String> frames = new ArrayList<>();
        // The list's own monitor is held while the sublist view is walked; from must lie between 0
        // and the current size, or subList throws IndexOutOfBoundsException.
        synchronized (dock.commands) {
            for (byte[] frame : dock.commands.subList(from, dock.commands.size())) {
                for (int cmd : cmds) {
                    // Masking with 0xff makes command bytes above 0x7F compare as 0 to 255 rather
                    // than as negatives. A frame shorter than three bytes would throw, and a
                    // command listed twice in cmds adds the frame twice.
                    if ((frame[2] & 0xff) == cmd) {
                        frames.add(hex(frame));
                    }
                }
            }
        }
        return frames;
    }

    static String hex(byte[] frame) {
        StringBuilder sb = new StringBuilder();
        for (byte b : frame) {
            // Each byte becomes two uppercase hex digits, separated by spaces with none in front,
            // so {5, (byte) 0xAF} gives "05 AF".
            sb.append(sb.length() == 0 ? "" : " ").append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /** The phone's camera 0 (the one CameraView opens) faces this way. */
    static void cameraFacing(int facing) {
        // Only camera id 0 is registered; tests call this before building a CameraView, or between
        // cases to switch the facing.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(0, info);
    }
}
