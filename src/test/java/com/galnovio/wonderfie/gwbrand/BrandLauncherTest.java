/*
 * Checks the brand launcher's chooser dialog against apps registered with the shadow package
 * manager for the MAIN action that install uses. Launch counts kept in the "data" preferences
 * order the rows. Each test calls showLauncher on the GwBrandLauncher singleton and reads the
 * latest dialog from ShadowDialog. It taps a row or button, then inspects the intent the activity
 * started. The backend from TestSupport supplies the brand page URL used when the fixed "Selfie"
 * row's app is missing.
 */
package com.galnovio.wonderfie.gwbrand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.gui.BaseActivityTest.ProbeActivity;
import com.torrodor.util.ProductPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BrandLauncherTest {
    /**
     * Kept only to compare the opened brand page with its brandUrlDefault.
     */
    private BackendServer server;

    @Before
    public void start() throws Exception {
        server = TestSupport.server();
    }

    /** An installed app that handles com.torrodor.MAIN. */
    private static void install(String packageName, String label) {
        // The ResolveInfo names an activity of packageName + ".Main" and carries a non-localised
        // label. A query for the MAIN action then lists this app under that label.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("com.torrodor.MAIN"), info);
    }

    private static String label(ListView list, int position) {
        // Builds a fresh row view through the adapter, with no view to reuse, and reads its
        // android.R.id.text1.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.text1))
                .getText().toString();
    }

    private static void tap(ListView list, int position) {
        // The row's position is also passed as its id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void theChooserPutsTheMostUsedAppFirstAndItsPlaceholderOpensTheBrandPage() throws Exception {
        install("com.example.first", "First");
        install("com.example.second", "Second");
        SharedPreferences counts = RuntimeEnvironment.getApplication().getSharedPreferences("data", 0);
        // commit writes synchronously. A count of 3 for the second app, against none for the
        // first, puts it ahead.
        counts.edit().putInt("com.example.second", 3).commit();
        ProbeActivity activity = Robolectric.buildActivity(ProbeActivity.class).setup().get();

        GwBrandLauncher.getInstance().showLauncher(activity);
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView list = (ListView) chooser.findViewById(android.R.id.list);
        // Two installed apps plus the fixed "Selfie" row.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Second", label(list, 0));
        assertEquals("First", label(list, 1));
        assertEquals("Selfie", label(list, 2));

        tap(list, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.torrodor.MAIN", opened.getAction());
        assertEquals("com.example.second", opened.getPackage());
        // Tapping a row raises its stored count from 3 to 4 and closes the chooser.
        assertEquals(4, counts.getInt("com.example.second", 0));
        assertFalse(chooser.isShowing());

        // the selfie app is not installed: its row opens the brand page the backend names
        GwBrandLauncher.getInstance().showLauncher(activity);
        tap((ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list), 2);
        opened = null;
        // The brand URL comes from the backend, so up to 50 × 100 ms are polled until an activity
        // has started.
        for (int i = 0; i < 50 && opened == null; i++) {
            TestSupport.run(100);
            opened = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(server.brandUrlDefault, opened.getDataString());
    }

    /**
     * With no matching app installed, showLauncher shows the dock dialog instead of the chooser
     * list.
     */
    @Test
    public void withNoAppTheDockDialogSetsTheProductsAndOpensTheDockConnection() throws Exception {
        // the dock dialog is offered only when the dock connection screen is in the program
        ProbeActivity activity = Robolectric.buildActivity(ProbeActivity.class).setup().get();

        GwBrandLauncher.getInstance().showLauncher(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Choosing the dock closes the dialog and starts the connection screen. It also stores the
        // chosen product and sets which product ids count as supported or as remote.
        dialog.findViewById(R.id.iv_fiebot).performClick();
        assertFalse(dialog.isShowing());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.torrodor.device.Connect", opened.getComponent().getClassName());
        assertEquals("Fiebot", ProductPrefs.getChoiceProduct(activity));
        assertTrue(ProductPrefs.isSupportedProduct("FieBot-Dock2"));
        assertFalse(ProductPrefs.isSupportedProduct("Genie-Dock"));
        assertTrue(ProductPrefs.isRemoteProduct("FieBot-Rmt2"));

        // leaving starts nothing
        GwBrandLauncher.getInstance().showLauncher(activity);
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_leave).performClick();
        // getNextStartedActivity consumed the earlier intent, so null here means leaving started
        // nothing new.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
