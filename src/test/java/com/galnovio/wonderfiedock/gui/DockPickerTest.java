package com.galnovio.wonderfiedock.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import backend.BackendServer;
import standin.StandInDevice;

import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.view.DotView;
import com.galnovio.wonderfiedock.R;
import com.galnovio.wonderfiedock.model.DockManager;
import com.torrodor.util.ProductPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DockPickerTest {
    private BackendServer server;

    @Before
    public void start() throws Exception {
        // Started before each test, so the list's version request has a server to reach and can be
        // counted there.
        server = TestSupport.server();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The row of the named dock in a list of dock rows. */
    private static View row(ViewGroup rows, String name) {
        // Rows are matched on the text of their android.R.id.title child; a child without one is
        // passed over, and null comes back when no row matches.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View title = rows.getChildAt(i).findViewById(android.R.id.title);
            if (title != null && name.equals(((TextView) title).getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    private static void assertOpensConnectFor(android.app.Activity screen, String model) {
        // The next started activity is popped from the queue, so each call checks exactly one
        // launch.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.torrodor.device.Connect", next.getComponent().getClassName());
        // The row reads "FieBot", but the product stored is "Fiebot", and that stored spelling is
        // what is compared.
        assertEquals(model, ProductPrefs.getChoiceProduct(screen));
    }

    @Test
    public void theListGroupsDocksKeepsMyDocksAndChecksForUpdates() throws Exception {
        // Counted before the screen opens, so the later check sees only this screen's request.
        int versionChecks = server.hitCount("/version");
        DockListActivity screen = Robolectric.buildActivity(DockListActivity.class).setup().get();
        ViewGroup all = (ViewGroup) screen.findViewById(R.id.wf_dock_all_layout);
        assertEquals(3, all.getChildCount());
        assertEquals("Docks", text(all.getChildAt(0), R.id.wf_dock_category_title));
        assertEquals("Gimbals", text(all.getChildAt(1), R.id.wf_dock_category_title));
        assertEquals("Selfie sticks", text(all.getChildAt(2), R.id.wf_dock_category_title));
        assertEquals("1.0", text(screen.getWindow().getDecorView(), R.id.wf_dock_version));
        // With no saved docks yet, the saved-docks title and the show/hide arrow stay hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.wf_dock_my_docks_title).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.wf_dock_showhide_arrow).getVisibility());
        // Lets the version request finish; exactly one more hit on /version is expected.
        TestSupport.run(500);
        assertEquals(versionChecks + 1, server.hitCount("/version"));

        row((ViewGroup) all.getChildAt(0).findViewById(R.id.wf_dock_category_layout), "FieBot").performClick();
        assertOpensConnectFor(screen, "Fiebot");

        // back on the list, FieBot is among my docks and the full list waits behind the arrow
        DockListActivity again = Robolectric.buildActivity(DockListActivity.class).setup().get();
        LinearLayout mine = (LinearLayout) again.findViewById(R.id.wf_dock_my_docks_layout);
        View allDocks = again.findViewById(R.id.wf_dock_all_layout);
        ImageView arrow = (ImageView) again.findViewById(R.id.wf_dock_showhide_arrow);
        assertEquals(View.VISIBLE, again.findViewById(R.id.wf_dock_my_docks_title).getVisibility());
        assertEquals(View.GONE, allDocks.getVisibility());
        assertEquals(View.VISIBLE, arrow.getVisibility());
        // The arrow toggles the full list: the first tap shows it and the second hides it again.
        arrow.performClick();
        assertEquals(View.VISIBLE, allDocks.getVisibility());
        arrow.performClick();
        assertEquals(View.GONE, allDocks.getVisibility());

        // a long press offers to delete it; then the full list shows again
        row(mine, "FieBot").performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the long-press menu deletes the dock. Removing the last saved dock hides the
        // saved-docks title and brings the full list back.
        shadowOf(dialog).clickOnItem(0);
        assertTrue(DockManager.getInstance().getMyDocks().isEmpty());
        assertNull(row(mine, "FieBot"));
        assertEquals(View.GONE, again.findViewById(R.id.wf_dock_my_docks_title).getVisibility());
        assertEquals(View.VISIBLE, allDocks.getVisibility());
    }

    @Test
    public void theListOpensTheOneSavedDockTheScanFindsButNotOneOfTwo() throws Exception {
        // the scan matches devices only when the dock connection screen is in the program
        TestSupport.bluetoothOn();
        StandInDevice fiebot = new StandInDevice("FieBot-Dock", "00:11:22:33:44:01", false)
                .install(RuntimeEnvironment.getApplication());
        StandInDevice genie = new StandInDevice("Genie-Dock", "00:11:22:33:44:02", false)
                .install(RuntimeEnvironment.getApplication());
        DockManager.getInstance().addMyDock("fiebot");
        DockManager.getInstance().addMyDock("genie");

        DockListActivity screen = Robolectric.buildActivity(DockListActivity.class).setup().get();
        TestSupport.run(200);
        // Only fiebot advertises, twice, before the wait; as the sole saved dock in range, it gets
        // the connection screen opened.
        fiebot.advertise();
        fiebot.advertise();
        TestSupport.run(600);
        assertOpensConnectFor(screen, "Fiebot");

        // The second list is kept as a controller so that its own started-activity queue can be
        // read.
        ActivityController<DockListActivity> two = Robolectric.buildActivity(DockListActivity.class).setup();
        TestSupport.run(200);
        fiebot.advertise();
        genie.advertise();
        TestSupport.run(600);
        // When two saved docks advertise at once, no screen is started, so the scan opens a dock
        // only when it is the only match.
        assertNull(shadowOf(two.get()).getNextStartedActivity());
    }

    @Test
    public void thePagerShowsEachDockWithDotsAndOkOpensTheShownOne() throws Exception {
        DockManager.getInstance().addMyDock("gimbal");
        DockSwitchActivity screen = Robolectric.buildActivity(DockSwitchActivity.class).setup().get();
        TestSupport.run(100);
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) screen.findViewById(R.id.wf_dock_pager);
        DotView dots = (DotView) screen.findViewById(R.id.wf_dock_dot_indicator);
        LinearLayout tabs = (LinearLayout) screen.findViewById(R.id.wf_dock_tab_container);
        // Nine docks in all; the pager, the dots and the tab strip each hold one entry per dock,
        // in the same order.
        assertEquals(9, pager.getAdapter().getCount());
        assertEquals(9, dots.getChildCount());
        // it opens on my dock
        assertEquals(6, pager.getCurrentItem());
        // Index 6 is the gimbal, the only saved dock, and the dots and tabs follow the pager's
        // page.
        assertEquals(6, dots.getCurrentIndex());
        assertEquals(9, tabs.getChildCount());
        assertEquals("Gimbal", text(tabs.getChildAt(6), R.id.wf_dock_tab_title));
        assertTrue(tabs.getChildAt(6).isSelected());

        // Tapping a dot moves the pager; the wait lets the page change settle before the selected
        // tab is checked.
        dots.getChildAt(4).performClick();
        TestSupport.run(500);
        assertEquals(4, pager.getCurrentItem());
        assertTrue(tabs.getChildAt(4).isSelected());
        // OK takes the dock on page 4, whose product is "Fiebot", and puts "fiebot" at the front
        // of my docks, ahead of the earlier saved "gimbal".
        screen.findViewById(R.id.wf_dock_ok).performClick();
        assertOpensConnectFor(screen, "Fiebot");
        assertEquals("fiebot", DockManager.getInstance().getMyDocks().get(0));
        assertEquals("gimbal", DockManager.getInstance().getMyDocks().get(1));
    }
}
