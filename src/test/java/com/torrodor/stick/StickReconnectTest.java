/*
 * Drives the stick screen through a lost link and back. The stick's power is cut while face
 * tracking runs, and the reported failure is dismissed. The stick is then picked again from the
 * device picker. Last, Bluetooth is switched off to check the prompt that turns it back on.
 * StickScreen builds the already connected screen, and its waitFor polls every asynchronous
 * result, so each assertion runs only after its wait has returned true.
 */
package com.torrodor.stick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.wonderfie.dialog.MessageDialog;
import com.torrodor.camera.CameraScreen;
import com.torrodor.ui.R;

import org.junit.After;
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
public class StickReconnectTest {
    // Assigned inside the test so closeScreen can pause, stop and destroy the activity; it stays
    // null if construction throws, which the null check allows for.
    private StickScreen screen;

    @After
    public void closeScreen() {
        if (screen != null) {
            screen.close();
        }
    }


    @Test
    public void aDroppedStickIsReportedPickedAgainAndBluetoothTurnedOn() throws Exception {
        screen = new StickScreen(CameraScreen.picture(320, 240, 100, 60, 80));
        Main main = screen.main;

        // The stick goes off while tracking: tracking ends and the failure is reported.
        screen.click(R.id.faceTrackButton);
        // Tracking must be running before the power-off, or the later check that tracking ended
        // would pass without proving anything.
        assertTrue(StickScreen.waitFor(main::isTracking, 3000));
        screen.stick.powerOff();
        // waitFor gives up after 3000 ms and returns false, so a missing dialog fails the assert
        // instead of hanging the test.
        assertTrue(StickScreen.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog, 3000));
        assertFalse(main.stickDevice.connected);
        assertFalse(main.isTracking());
        assertFalse(main.faceButton.isSelected());
        MessageDialog failure = (MessageDialog) ShadowDialog.getLatestDialog();
        // The expected text is the Timeout string, one space, then the connection-failure string,
        // both looked up from the app's resources at run time.
        assertEquals(main.getString(R.string.Timeout) + " " + main.getString(R.string.Wand_connection_failure),
                ((TextView) failure.findViewById(com.galnovio.wonderfiebasic.R.id.tv_message)).getText().toString());
        failure.findViewById(com.galnovio.wonderfiebasic.R.id.btn_left).performClick();

        // The picker lists the stick when it is heard again; picking it links it again.
        screen.click(R.id.stick_device_button);
        assertTrue(main.deviceLink.isShowing());
        screen.stick.advertise();
        ListView rows = (ListView) main.findViewById(android.R.id.list);
        // Position 1 is read below, so the awaited count of 2 means one other row comes ahead of
        // the stick's row in the adapter.
        assertTrue(StickScreen.waitFor(() -> rows.getAdapter().getCount() == 2, 3000));
        // With a null convertView the adapter builds a new row view for the stick's entry.
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("Stick-Robot", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        row.performClick();
        assertTrue(StickScreen.waitFor(main.deviceManager::isDockConnected, 3000));
        assertTrue(main.stickDevice.connected);
        screen.click(R.id.close_button);
        assertFalse(main.deviceLink.isShowing());

        // With Bluetooth off the screen asks to turn it on, and yes does.
        BluetoothAdapter adapter = ((BluetoothManager) main.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(false);
        // Pausing and resuming runs the activity's resume path again with the adapter already off.
        screen.controller.pause().resume();
        assertTrue(StickScreen.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 3000));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.stick_bluetooth_off), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(StickScreen.waitFor(adapter::isEnabled, 3000));
        // The toast gets a 5000 ms wait, longer than the other waits in this test.
        assertTrue(StickScreen.waitFor(
                () -> main.getString(R.string.bluetoothStart).equals(ShadowToast.getTextOfLatestToast()), 5000));
    }
}
