/*
 * Drives the Connect screen end to end under Robolectric. Each test saves a product choice,
 * installs StandInDevice objects on the application, builds Connect and taps its views. It then
 * advances time with TestSupport.run until a status text, a link state or the next started
 * activity can be checked. The search helper taps the wait view and lets each device advertise in
 * turn, and nextScreen polls until an activity has been started. Before every test the adapter is
 * switched on, so only a test that turns it off again reaches the Bluetooth prompt path.
 */
package com.torrodor.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galnovio.wonderfie.TestSupport;
import com.torrodor.application.DeviceManager;
import com.torrodor.ble.BleDockManager;
import com.torrodor.ble.UpgradeInfo;
import com.torrodor.camera.CameraScreen;
import com.torrodor.lib.DeviceAddresses;
import com.torrodor.ui.R;
import com.torrodor.util.ProductPrefs;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import standin.StandInCamera;
import standin.StandInDevice;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInCamera.class, StandInCamera.Jpeg.class})
public class ConnectTest {
    // Address the dock is installed under; the first test expects it back as the saved dock
    // address once the link is made.
    private static final String DOCK = "00:11:22:33:44:01";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void bluetooth() {
        // The pulsing icons repeat forever: frames come only as the clock moves on.
        ShadowChoreographer.setPaused(true);
        // The first test sets the adapter off again after this, so that its first tap meets the
        // turn-on prompt instead of a plain search.
        TestSupport.bluetoothOn();
    }

    // Tests compare this text with getString of the expected resource, so the check holds in
    // whatever locale the resources resolve to.
    private static String status(Connect connect) {
        return ((TextView) connect.findViewById(R.id.gw_connect_status)).getText().toString();
    }

    /** The user taps the wait view; the devices advertise; the scan loop reports them. */
    private static void search(Connect connect, StandInDevice... devices) throws InterruptedException {
        // The tap starts the search first; the 100 ms after it lets the scan begin before any
        // device is seen.
        connect.findViewById(R.id.gw_connect_wait).performClick();
        TestSupport.run(100);
        for (StandInDevice device : devices) {
            device.advertise();
            // Each advertisement gets its own 100 ms run, so devices are reported one after
            // another in argument order (other before saved in the stick test).
            TestSupport.run(100);
        }
    }

    /** Lets the main looper and the threads run until the next screen is started (at most 5 s). */
    private static Intent nextScreen(Connect connect) throws InterruptedException {
        // Wall-clock deadline of 5 s; on timeout the method returns null and the caller fails when
        // it reads the component.
        long end = System.currentTimeMillis() + 5000;
        // Peek leaves the intent queued, so the final getNextStartedActivity both returns it and
        // removes it.
        while (shadowOf(connect).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            TestSupport.run(50);
        }
        return shadowOf(connect).getNextStartedActivity();
    }

    @Test
    public void bluetoothIsTurnedOnTheDockFoundAndConnectedAndTheDockCameraScreenOpens() throws Exception {
        ProductPrefs.saveChoiceProduct(app, "Genie_Ading");
        StandInDevice dock = new StandInDevice("Genie-Dock", DOCK, false).install(app);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Undoes the @Before call for this test only, so the first tap meets the turn-on prompt.
        shadowOf(adapter).setEnabled(false);
        Connect connect = Robolectric.buildActivity(Connect.class).setup().get();
        assertEquals(connect.getString(R.string.gw_connect_stat_wait), status(connect));

        // Searching with Bluetooth off: the screen offers to turn it on, then searches.
        connect.findViewById(R.id.gw_connect_wait).performClick();
        // The status already reads connecting while the prompt is still open, before the user has
        // answered it.
        TestSupport.run(100);
        assertEquals(connect.getString(R.string.gw_connect_stat_connecting), status(connect));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(connect.getString(R.string.BlueToothOPEN), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.run(100);
        assertTrue(adapter.isEnabled());
        // Moves the main looper's clock 3500 ms so delayed work posted after the adapter came on
        // runs; only then is the bluetoothStart toast the latest one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(connect.getString(R.string.bluetoothStart), ShadowToast.getTextOfLatestToast());

        dock.advertise();
        // The dock advertises only after the search is running, so this exercises the scan finding
        // it, not a device already known.
        Intent next = nextScreen(connect);
        assertTrue(DeviceManager.getInstance().attachDock(connect).connected);
        assertEquals(DOCK, DeviceAddresses.getDockAddress(connect));
        assertEquals(com.torrodor.integration.Main.class.getName(), next.getComponent().getClassName());
        // Connect must finish itself after starting the next screen, not stay on the back stack.
        assertTrue(connect.isFinishing());

        // The camera screen finds the dock connected, so it does not offer the device picker.
        StandInCamera.install(CameraScreen.picture(320, 240, 120, 80, 60));
        ActivityController<com.torrodor.integration.Main> main =
                Robolectric.buildActivity(com.torrodor.integration.Main.class, next).setup();
        // 200 ms lets the camera screen check the dock state before the picker's visibility is
        // read.
        TestSupport.run(200);
        assertEquals(View.GONE, main.get().findViewById(R.id.dock_device_picker).getVisibility());
        // Runs the camera screen through the rest of its lifecycle before the test ends.
        main.pause().stop().destroy();
    }

    @Test
    public void theSavedStickIsPickedOverAnotherInRangeAndTheStickScreenOpens() throws Exception {
        ProductPrefs.saveChoiceProduct(app, "Selfie-Stick");
        // The saved stick is the one the scan lists second, so "first found" would pick the other.
        Map<String, Boolean> order = new ConcurrentHashMap<String, Boolean>();
        // The map only serves to read back its iteration order, which need not be insertion order;
        // listed[0] gets the other stick, so the saved one is second in that order.
        order.put("00:11:22:33:44:0A", true);
        order.put("00:11:22:33:44:0B", true);
        String[] listed = order.keySet().toArray(new String[0]);
        StandInDevice other = new StandInDevice("Stick-Robot", listed[0], false).install(app);
        StandInDevice saved = new StandInDevice("Stick-Robot", listed[1], false).install(app);
        // Saved before Connect is built, so the choice is already stored when the screen starts
        // and the search runs.
        DeviceAddresses.saveAddress(app, "TorroDor", "Select_Dock_Address", saved.address);

        Connect connect = Robolectric.buildActivity(Connect.class).setup().get();
        search(connect, other, saved);
        Intent next = nextScreen(connect);
        assertTrue(saved.isLinked());
        // Both sticks advertised, the other one first, yet only the saved address may be linked.
        assertFalse(other.isLinked());
        assertEquals(connect.getString(R.string.gw_connect_stat_connected), status(connect));
        assertEquals(com.torrodor.stick.Main.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void afterDisconnectingTheDockTheScreenStillTakesTapsAndResumes() throws Exception {
        ProductPrefs.saveChoiceProduct(app, "Genie_Ading");
        StandInDevice dock = new StandInDevice("Genie-Dock", DOCK, false).install(app);
        // The camera screen linked the dock before it opened this screen.
        BleDockManager camera = new BleDockManager(Robolectric.buildActivity(Activity.class).setup().get());
        // A BleDockManager on a plain activity links the dock first, so Connect opens with a dock
        // that is already connected.
        camera.initBluetooth();
        camera.setDockCallback((id, data) -> { });
        UpgradeInfo info = new UpgradeInfo();
        info.setVersion(DOCK);
        info.setFileName("1");
        camera.selectDock(info, null);
        // 800 ms for selectDock to finish linking; the test stops here if it has not.
        TestSupport.run(800);
        assertTrue(camera.isDockConnected());

        // The From extra marks the camera screen as the caller; the status must read connected
        // straight away, with no search.
        ActivityController<Connect> controller = Robolectric.buildActivity(Connect.class,
                new Intent(app, Connect.class).putExtra("From", "CameraActivity")).setup();
        Connect connect = controller.get();
        TestSupport.run(100);
        assertEquals(connect.getString(R.string.gw_connect_stat_connected), status(connect));
        connect.findViewById(R.id.gw_connect_disconnect).performClick();
        TestSupport.run(200);
        // The disconnect tap must drop the link held by the camera's manager, not only change the
        // text.
        assertFalse(camera.isDockConnected());
        // After the disconnect the screen must still react to a tap and survive pause and resume;
        // the dock advertising again within 1.5 s must not relink it or start another screen.
        connect.findViewById(R.id.gw_connect_device).performClick();
        controller.pause().resume();
        dock.advertise();
        TestSupport.run(1500);
        assertFalse(camera.isDockConnected());
        assertEquals(connect.getString(R.string.gw_connect_stat_connecting), status(connect));
        assertNull(shadowOf(connect).getNextStartedActivity());
    }

    @Test
    public void afterTheLocationPermissionIsGrantedAtThePromptTheScanRestartsWhenTheScreenComesBack() throws Exception {
        ProductPrefs.saveChoiceProduct(app, "Selfie-Stick");
        StandInDevice stick = new StandInDevice("Stick-Robot", "00:11:22:33:44:0C", false).install(app);
        // With coarse location denied, Connect asks for it while being set up.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<Connect> controller = Robolectric.buildActivity(Connect.class).setup();
        Connect connect = controller.get();

        // The system prompt asks for location; the user allows it, then searches.
        assertEquals(1000, shadowOf(connect).getLastRequestedPermission().requestCode);
        // Empties the started-activity queue of anything already queued, so nextScreen later
        // returns only a screen started after the search.
        shadowOf(connect).getNextStartedActivity();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Robolectric does not call back by itself, so the granted result is delivered by hand.
        connect.onRequestPermissionsResult(1000, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // No device is passed; this only taps the wait view, and the stick appears after the pause
        // and resume.
        search(connect);

        // The screen goes away for a moment; the stick is switched on only after it comes back.
        controller.pause().resume();
        // The stick appears only after the screen has come back, so the link proves the scan was
        // running again after resume.
        stick.advertise();
        Intent next = nextScreen(connect);
        assertTrue(stick.isLinked());
        assertEquals(com.torrodor.stick.Main.class.getName(), next.getComponent().getClassName());
    }
}
