/*
 * Checks rules that live outside the screens. These are the feature-config defaults that
 * FeatureConfig.init copies into Preferences and FeatureFlags, the product names that docks and
 * remotes pair with, and the device report DeviceInfo writes. The last test checks the device list
 * activity's window flags and what it does when the screen goes off. The tests share no state with
 * each other, and each one uses the Robolectric application or a freshly built activity as its
 * context.
 */
package com.torrodor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import com.galnovio.wonderfie.TestSupport;
import com.torrodor.analytics.FeatureConfig;
import com.torrodor.device.ScanList;
import com.torrodor.device2.DeviceInfo;
import com.torrodor.lib.FeatureFlags;
import com.torrodor.lib.Preferences;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {

    @Test
    public void featureSwitchesFromTheConfigLandInTheSettingsStore() {
        Context context = RuntimeEnvironment.getApplication();
        // Set to true first, so the assertFalse below proves that init wrote the flag rather than
        // leaving a default in place.
        FeatureFlags.enablePhotoScale = true;
        FeatureConfig.init(context);
        assertEquals(2, Preferences.defaultRemoteCountdown);
        assertEquals(1, Preferences.defaultTrackingSpeed);
        assertEquals(4, Preferences.getPicPreviewSizeWidth(context));
        assertEquals(3, Preferences.getPicPreviewSizeHeight(context));
        assertEquals(0.2f, Preferences.getFaceTrackingFrameSizeRatio(context), 1e-6);
        assertFalse(FeatureFlags.enablePhotoScale);
        assertEquals(java.util.Arrays.asList(0, 1, 2), FeatureConfig.getTrackingSpeedList());

        // The speed 3 is stored and read back although the speed list holds only 0, 1 and 2, so
        // the store does not limit values to that list.
        Preferences.setTrackingSpeed(context, 3);
        assertEquals(3, Preferences.getTrackingSpeed(context));
    }

    @Test
    public void docksAndRemotesPairOnlyWithTheirProducts() {
        // Matching goes by exact name forms: GIMBAL_22 pairs with Gimbal, while gimbal-dock does
        // not.
        assertTrue(ProductTypes.isCompatibleProduct("Gimbal", "GIMBAL_22"));
        assertFalse(ProductTypes.isCompatibleProduct("Gimbal", "gimbal-dock"));
        assertFalse(ProductTypes.isCompatibleProduct("Fiebot", "Genie-Dock"));
        assertFalse(ProductTypes.isCompatibleProduct("Genie_Ading", "Unknown-Dock"));
        assertTrue(ProductTypes.isRemoteCompatible("Gimbal", "FieBot-Rmt"));
        assertFalse(ProductTypes.isRemoteCompatible("Gimbal_NoRemote", "Gimbal-Remote"));
        assertFalse(ProductTypes.isRemoteSupported("Selfie-Stick"));
        assertEquals("Selfie-Stick", ProductPrefs.mapDockToProduct("Stick-Robot"));
        assertEquals("Genie_Ading", ProductPrefs.mapDockToProduct("Genie-Dock"));
        // Gimbal-D1 counts as part of the gimbal family but not as the gimbal product itself.
        ProductPrefs.saveChoiceProduct(RuntimeEnvironment.getApplication(), "Gimbal-D1");
        assertTrue(ProductPrefs.isChosenGimbalFamily(RuntimeEnvironment.getApplication()));
        assertFalse(ProductPrefs.isChosenGimbal(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void theDeviceReportHoldsTheDeviceAndLaterFirmwareLines() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceInfo.writeDeviceInfo(activity);
        DeviceInfo.appendToFile("FID_Dock:11\n");
        // The report path is a private static field, so it is read by reflection with a null
        // instance.
        java.lang.reflect.Field path = DeviceInfo.class.getDeclaredField("deviceFilePath");
        path.setAccessible(true);
        File report = new File((String) path.get(null));
        String text = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
        // The brand line must come first, and the firmware line appended after writeDeviceInfo
        // must come last.
        assertTrue(text, text.startsWith("Brand:" + android.os.Build.BRAND));
        assertTrue(text, text.contains("Library Version :1.0.0"));
        assertTrue(text, text.contains("Back Camera :"));
        assertTrue(text, text.endsWith("FID_Dock:11\n"));
    }

    @Test
    public void aDeviceScreenIsFullscreenKeepsTheScreenOnAndClosesWhenTheScreenGoesOff() {
        TestSupport.bluetoothOn();
        ScanList screen = Robolectric.buildActivity(ScanList.class).setup().get();
        int flags = screen.getWindow().getAttributes().flags;
        // Both flags are bits of the same int in the window's layout params, so each is tested
        // with its own mask.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        screen.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The broadcast reaches the screen only when the main looper runs, so the looper is idled
        // before isFinishing is checked.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }
}
