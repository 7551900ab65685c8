/*
 * Checks the button that opens a companion app on the dock's Main screen, which is configured
 * through AppConfig's OtherApp section. That section is shared global state, so the test clones it
 * first, overwrites it, and restores it in place in finally. The first click must open the store
 * page with ACTION_VIEW. After the package is installed through the shadow package manager, the
 * click must open the configured activity, and once AppScheme is set, the scheme URI. Back then
 * shows the exit dialog: the negative button keeps Main open and the positive one finishes it.
 */
package com.torrodor.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.util.AppConfig;
import com.torrodor.ui.R;

import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInCamera.class, StandInCamera.Jpeg.class})
public class DockAppsTest {

    @Test
    public void theCompanionAppOpensByStoreActivityOrSchemeAndBackAsksBeforeLeaving() throws Exception {
        Properties other = AppConfig.getInstance().getSection("OtherApp");
        // A shallow clone is enough for string values; restoring later with clear and putAll keeps
        // the same Properties object that AppConfig returns.
        Properties saved = (Properties) other.clone();
        other.setProperty("AppPackage", "com.example.companion");
        other.setProperty("AppUrl", "http://store.example/companion");
        other.setProperty("Activity", "com.example.companion.Home");
        try {
            DockScreen screen = new DockScreen();
            Main main = screen.main;
            assertEquals(View.VISIBLE, main.findViewById(R.c.aj).getVisibility());
            // Not installed: its store page.
            screen.click(R.c.aj);
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals("http://store.example/companion", opened.getDataString());
            // Installed: its activity, or its scheme when one is configured.
            PackageInfo info = new PackageInfo();
            info.packageName = "com.example.companion";
            // Registering the package makes the next click find the app installed.
            shadowOf(main.getPackageManager()).installPackage(info);
            screen.click(R.c.aj);
            opened = shadowOf(main).getNextStartedActivity();
            assertEquals("com.example.companion.Home", opened.getComponent().getClassName());
            // The property is set on the live section, so the next click sees it without
            // rebuilding the screen.
            other.setProperty("AppScheme", "companion://open");
            screen.click(R.c.aj);
            opened = shadowOf(main).getNextStartedActivity();
            assertEquals("companion://open", opened.getDataString());

            // Back asks first; cancel stays, OK leaves.
            main.onBackPressed();
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(main.getString(R.string.dock_exit_message), shadowOf(ask).getMessage().toString());
            ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Lets the dialog's click handling run before isFinishing is read.
            TestSupport.run(100);
            assertFalse(main.isFinishing());
            main.onBackPressed();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestSupport.run(100);
            assertTrue(main.isFinishing());
        } finally {
            // This restore runs even when an assertion fails, so later tests see the original
            // section.
            other.clear();
            other.putAll(saved);
        }
    }
}
