/*
 * Tests MainActivity's start-up under Robolectric, with the camera shadowed by the StandInCamera
 * classes. The first test grants storage and coarse location, then waits for three things: the
 * loading image, the activity finishing, and the expired entry leaving the JSON cache. It then
 * opens the camera screen that was started and checks where its dock button leads before and after
 * a dock product is saved. The second test denies storage and follows the dialog through Settings
 * and back to a new request. waitFor polls by running the main looper in short slices, because the
 * start-up work runs off the main thread.
 */
package com.galnovio.gwhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.ImageView;

import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.photo.DeviceMedia;
import com.galnovio.wonderfie.util.AppPaths;
import com.galnovio.wonderfie.util.FileUtils;
import com.galnovio.wonderfiedock.gui.DockListActivity;
import com.torrodor.device.Connect;
import com.torrodor.util.ProductPrefs;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInCamera.class, StandInCamera.Jpeg.class})
public class LaunchTest {
    // Storage is asked for first, and refusing it is what brings up the dialog in the second test.
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * The permissions asked for and granted, the start-up threads run (the cache file purged),
     * the loading image shown, then the first screen opened, whose dock button opens Connect.
     */
    @Test
    public void launchGrantedInitialisesAndHandsOffToTheFirstScreen() throws Exception {
        // Makes sure the one shared backend server is running before the activity starts.
        TestSupport.server();
        DeviceMedia.install();
        String cache = AppPaths.getPath("db.json");
        // The cache has one entry with expire 1000 and one with expire 0; the assertions below
        // expect only the first to be purged.
        FileUtils.writeTextFile(cache, "{\"old\":{\"expire\":1000},\"kept\":{\"expire\":0}}");
        // Gives the camera shadow a blank 320x240 picture to serve once the camera screen opens.
        StandInCamera.install(android.graphics.Bitmap.createBitmap(320, 240, android.graphics.Bitmap.Config.ARGB_8888));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup makes the activity request its permissions, and this checks the order: storage
        // first, then coarse location.
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(STORAGE, asked[0]);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked[1]);
        // The grant is made at the application level too, so later permission checks agree with
        // the result passed next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // 1000 is the request code the activity uses; the second test expects the same code when
        // it asks again.
        main.onRequestPermissionsResult(1000, asked,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ImageView loading = (ImageView) main.findViewById(R.id.iv_loading);
        // Checking isFinishing right after the image appears pins the order: the loading image
        // first, the hand-off later.
        assertTrue(waitFor(() -> loading.getDrawable() != null));
        assertFalse(main.isFinishing());
        assertTrue(waitFor(main::isFinishing));
        // The hand-off starts the camera screen's Main class, which is built from this very intent
        // below.
        Intent first = shadowOf(main).getNextStartedActivity();
        assertEquals(com.torrodor.shutter.Main.class.getName(), first.getComponent().getClassName());
        // The purge runs on a start-up thread, so this polls until the expired entry is gone
        // instead of reading the file once.
        assertTrue(waitFor(() -> !FileUtils.readTextFile(cache).contains("old")));
        JSONObject left = new JSONObject(FileUtils.readTextFile(cache));
        assertTrue(left.has("kept"));

        com.torrodor.shutter.Main camera = Robolectric.buildActivity(com.torrodor.shutter.Main.class, first).setup().get();
        // The dock button: the dock picker while no dock model is chosen, then the connection screen.
        camera.findViewById(com.galnovio.wonderfiegraph.R.id.dock).performClick();
        assertEquals(DockListActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
        ProductPrefs.saveChoiceProduct(camera, "Genie_Ading");
        camera.findViewById(com.galnovio.wonderfiegraph.R.id.dock).performClick();
        assertEquals(Connect.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
    }

    // Polls up to 250 times, each time running the looper for one 20 ms slice, about 5 s in all;
    // it returns the final check, so a timeout shows as false.
    private static boolean waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            TestSupport.run(20);
        }
        return done.getAsBoolean();
    }

    /** Storage refused: a dialog that can't be cancelled offers Settings (then asked again) or Cancel. */
    @Test
    public void storageRefusedOffersSettingsOrCancel() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Only storage is answered, and denied, which is enough to bring up the dialog.
        main.onRequestPermissionsResult(1000, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.wf_perm_storage_title), shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        // No rationale any more: Settings opens the app's settings, and coming back asks again.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the permission prompts shown so far
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's work run on the main looper before the started intent is read.
        TestSupport.run(50);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        // Pausing and resuming, as happens on return from Settings, makes the activity request
        // storage again with the same code.
        controller.pause().resume();
        assertEquals(1000, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }
}
