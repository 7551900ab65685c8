/*
 * Covers Bluetooth and device handling on the Main screen through DockScreen. It turns Bluetooth
 * on from the prompt, then connects the dock and remote from the picker and checks their stored
 * addresses. It also runs firmware updates started by frames the devices send, and remote frames
 * that take a photo and start and stop a video. The devices are driven through the screen's dock
 * and remote objects: advertise, notifyApp, and the firmwareDone and firmwareBytes fields. Time
 * moves through TestSupport.run and main-looper idling, with real sleeps before the picker's
 * clicks.
 */
package com.torrodor.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.wonderfie.TestSupport;
import com.torrodor.lib.DeviceAddresses;
import com.torrodor.lib.Preferences;
import com.torrodor.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInCamera.class, StandInCamera.Jpeg.class})
public class DockDevicesTest {

    @Test
    public void bluetoothIsTurnedOnThePickerConnectsDockAndRemoteAndTheirFirmwareIsUpdated() throws Exception {
        // Unlike the no-argument DockScreen used in the other test, this screen starts with
        // Bluetooth off, so the prompt below appears.
        DockScreen screen = new DockScreen("Genie-Dock", "Genie_Ading", true, false, false,
                DockScreen.picture(320, 240, 120, 80, 60));
        Main main = screen.main;
        // Bluetooth is off: the screen offers to turn it on, says so, then looks for devices.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.dock_bluetooth_message), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.run(100);
        assertTrue(((BluetoothManager) main.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().isEnabled());
        // 1.6 s of main-looper time pass before the toast is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1600));
        assertEquals(main.getString(R.string.bluetoothStart), ShadowToast.getTextOfLatestToast());

        // The picker lists the dock and the remote under their headers; picking connects them.
        screen.click(R.id.dock_devices);
        assertEquals(View.VISIBLE, main.findViewById(R.id.dock_device_picker).getVisibility());
        screen.dock.advertise();
        screen.remote.advertise();
        TestSupport.run(800);
        ListView rows = (ListView) main.findViewById(android.R.id.list);
        // There are four rows: rows 0 and 2 are the headers, 1 is the dock and 3 is the remote,
        // and the clicks below rely on that layout.
        assertEquals(4, rows.getAdapter().getCount());
        // A real one-second sleep comes before the click, as in ConnectedDock.
        Thread.sleep(1000);
        rows.getAdapter().getView(1, null, rows).performClick();
        TestSupport.run(800);
        assertTrue(main.deviceManager.isDockConnected());
        assertEquals("00:11:22:33:44:01", DeviceAddresses.getDockAddress(main));
        // A rescan lists the connected dock again, and the remote once it is heard.
        screen.click(R.id.refresh_button);
        screen.remote.advertise();
        TestSupport.run(800);
        // After the refresh the list has four rows again, the connected dock and the remote that
        // advertised once more.
        assertEquals(4, rows.getAdapter().getCount());
        Thread.sleep(1000);
        rows.getAdapter().getView(3, null, rows).performClick();
        TestSupport.run(800);
        assertTrue(main.deviceManager.isRemoteConnected());
        assertTrue(main.irToggle.isEnabled());
        assertEquals("00:11:22:33:44:02", DeviceAddresses.getSecondaryAddress(main));

        // The dock goes into its update mode: the firmware goes over with a progress bar, then
        // the result is told. Then the same for the remote.
        screen.dock.notifyApp(new byte[] {5, (byte) 0xAF, 0x0B, 0, 0, 0});
        TestSupport.run(300);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The progress maximum is 190 for the dock and 130 for the remote, and the remote's
        // firmwareBytes must equal its maximum.
        assertEquals(190, progress.getMax());
        awaitResult();
        assertFalse(progress.isShowing());
        assertTrue(screen.dock.firmwareDone);
        // latestDialog gives the title and message joined with a bar.
        assertEquals(main.getString(R.string.ispAlertTitle) + "|" + main.getString(R.string.ispUpdateSuccess),
                DockScreen.latestDialog());

        screen.remote.notifyApp(new byte[] {5, (byte) 0xAF, 0x14, 0, 0, 0});
        TestSupport.run(300);
        progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(130, progress.getMax());
        awaitResult();
        assertTrue(screen.remote.firmwareDone);
        assertEquals(130, screen.remote.firmwareBytes);
        assertEquals(main.getString(R.string.ispAlertTitle) + "|" + main.getString(R.string.ispUpdateSuccess),
                DockScreen.latestDialog());
    }

    @Test
    public void theRemotesShutterTakesAPictureAndItsRecordButtonStartsAndStopsAVideo() throws Exception {
        DockScreen screen = new DockScreen();
        Main main = screen.main;
        // A countdown of 0 makes the shutter frame take the photo without waiting.
        Preferences.setCountDownSecRemote(main, 0);
        int photos = DockScreen.files("fiebot_", ".jpg").size();
        // A frame with 0x53 as its third byte triggers the shutter; the 0x54 frame is sent twice,
        // first to start recording and then to stop it.
        screen.remote.notifyApp(new byte[] {5, (byte) 0xAF, 0x53, 0, 0, 0});
        // The test polls at most 50 times at 100 ms each, 5 s in all, until a new photo file
        // appears.
        for (int i = 0; i < 50 && DockScreen.files("fiebot_", ".jpg").size() == photos; i++) {
            TestSupport.run(100);
        }
        assertEquals(photos + 1, DockScreen.files("fiebot_", ".jpg").size());
        screen.remote.notifyApp(new byte[] {5, (byte) 0xAF, 0x54, 0, 0, 0});
        TestSupport.run(300);
        assertTrue(main.cameraView.recording);
        screen.remote.notifyApp(new byte[] {5, (byte) 0xAF, 0x54, 0, 0, 0});
        TestSupport.run(600);
        assertFalse(main.cameraView.recording);
    }

    /** Waits until the update's result dialog is up. */
    private static void awaitResult() throws InterruptedException {
        // The loop runs at most 100 times at 100 ms each, 10 s in all. ProgressDialog extends
        // AlertDialog, so the second test is needed to skip the progress dialog itself. On timeout
        // it returns silently, and the caller's next asserts fail.
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)); i++) {
            TestSupport.run(100);
        }
    }
}
