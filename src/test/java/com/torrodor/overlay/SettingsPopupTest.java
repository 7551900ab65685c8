/*
 * Checks the settings popup against a hand-built host: a panel with a close button, an indicator
 * and a scrolling list of rows. Feature flags are turned on in the shared config before each test
 * and restored after it. Rows are found by their title text, and their dropdowns are opened and
 * chosen through small helpers. Each choice is checked in Preferences and in the row's shown
 * value, and the order of callbacks the popup makes is compared at the end. For IR sensitivity,
 * the bytes the connected dock receives are checked as well.
 */
package com.torrodor.overlay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.util.AppConfig;
import com.torrodor.ble.BleController;
import com.torrodor.ble.BleDockManager;
import com.torrodor.camera.CameraParams;
import com.torrodor.camera.CameraView;
import com.torrodor.lib.Preferences;
import com.torrodor.ui.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInDevice;

@RunWith(RobolectricTestRunner.class)
public class SettingsPopupTest {
    /**
     * Bluetooth address the test's dock device is installed under and later connected to.
     */
    private static final String DOCK = "00:11:22:33:44:01";

    /**
     * Records each callback the popup makes, in order, so a test can compare the whole sequence at
     * the end.
     */
    private final List<String> calls = new ArrayList<String>();
    private final MenuCallback callback = new MenuCallback() {
        public void onPhotoQualityChanged() {
            calls.add("photo");
        }

        public void onFaceModeChanged() {
            calls.add("face");
        }

        public void onManualModeChanged() {
            calls.add("manual");
        }

        public void onMuteChanged() {
            calls.add("mute");
        }

        public void onSoundChanged() {
            calls.add("sound");
        }

        public void onCustomSettingsClick() {
            calls.add("custom");
        }
    };
    /**
     * Copy of the config section taken before the flags are set, because the config instance is
     * shared and outlives a single test.
     */
    private Properties savedConfig;
    private Activity activity;
    private RelativeLayout host;
    private LinearLayout rows;
    /**
     * Three photo tiers per camera and four video tiers; with these sizes the popup starts at
     * 4000×3000 for photos and 1920×1080 for video.
     */
    private final CameraParams params = new CameraParams.Builder(false)
            .setPrimarySize(4000, 3000).setSecondarySize(2592, 1944).setTertiarySize(1280, 960)
            .setFrontPrimarySize(1920, 1080).setFrontSecondarySize(1280, 720).setFrontTertiarySize(640, 480)
            .setVideoPrimarySize(3840, 2160).setVideoSecondarySize(1920, 1080).setVideoTertiarySize(1280, 720)
            .setVideoQuaternarySize(640, 480).useDefaultSize().build();

    /** The features the popup shows only when the build's config turns them on. */
    @Before
    public void featuresOn() {
        Properties gw = AppConfig.getInstance().getSection("Gw");
        // Cloned before any flag is changed, so the restore puts back the values as they were.
        savedConfig = (Properties) gw.clone();
        for (String key : new String[] {"isShowResolution", "isFaceModeChoice", "isManualEnable", "isManualSetting",
                "isStickFaceTrackingCustom"}) {
            gw.setProperty(key, "true");
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The screen's popup: a panel with a close button, an indicator and a scrolling list.
        host = new RelativeLayout(activity);
        LinearLayout panel = new LinearLayout(activity);
        panel.setId(R.id.popup_panel);
        panel.setOrientation(LinearLayout.VERTICAL);
        for (int id : new int[] {R.id.popup_close, R.id.popup_indicator}) {
            View view = new View(activity);
            view.setId(id);
            panel.addView(view, new LinearLayout.LayoutParams(40, 40));
        }
        ScrollView scroll = new ScrollView(activity);
        rows = new LinearLayout(activity);
        rows.setId(R.id.popup_container);
        rows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(rows);
        // A height of 0 with weight 1 lets the list take whatever space the close button and
        // indicator leave.
        panel.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        host.addView(panel, new RelativeLayout.LayoutParams(300, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(host);
    }

    @After
    public void featuresBack() {
        // Clearing before putAll also drops keys added during the test, so the section ends
        // exactly as saved.
        AppConfig.getInstance().getSection("Gw").clear();
        AppConfig.getInstance().getSection("Gw").putAll(savedConfig);
    }

    private static void idle() {
        // Advances the main looper 200 ms so popup animations and posted updates finish before the
        // next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private View row(String title) {
        // Scans only the list's direct children and matches the title against each row's text1;
        // rows without that view are skipped.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = (TextView) rows.getChildAt(i).findViewById(android.R.id.text1);
            if (text != null && title.equals(text.getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        // fail throws, so the return below is never reached and is there only for the compiler.
        fail("no row " + title);
        return null;
    }

    private String value(String title) {
        return ((TextView) row(title).findViewById(android.R.id.text2)).getText().toString();
    }

    /** The options of the open dropdown, the last view on the host. */
    private List<TextView> dropdown() {
        // Relies on the open dropdown being the host's newest child, with its options inside that
        // child's first child. Only TextView entries count as options.
        ViewGroup list = (ViewGroup) ((ViewGroup) host.getChildAt(host.getChildCount() - 1)).getChildAt(0);
        List<TextView> options = new ArrayList<TextView>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof TextView) {
                options.add((TextView) list.getChildAt(i));
            }
        }
        return options;
    }

    private void choose(String title, String label) {
        // Clicking the row opens its dropdown on the host.
        row(title).performClick();
        for (TextView option : dropdown()) {
            if (label.equals(option.getText().toString())) {
                option.performClick();
                idle();
                return;
            }
        }
        // Reached only when no option carries the label; the dropdown then stays open.
        fail("no option " + label);
    }

    private void toggle(String title) {
        // Clicks the row's checkbox itself rather than the row.
        row(title).findViewById(android.R.id.checkbox).performClick();
        idle();
    }

    private String s(int id) {
        return activity.getString(id);
    }

    @Test
    public void choicesInTheSettingsPopupAreStoredReportedAndSentToTheDock() throws Exception {
        // A dock on the link, reporting IR sensitivity level 1.
        TestSupport.bluetoothOn();
        // The device is installed before the manager starts, so the link can reach it by address.
        // run(800) gives the connection time to complete before it is asserted.
        StandInDevice dock = new StandInDevice("Genie-Dock", DOCK, false).install(activity);
        BleDockManager docks = new BleDockManager(activity);
        docks.initBluetooth();
        docks.setDockCallback((id, data) -> { });
        BleController link = docks.getDockConnection();
        link.connect(((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()
                .getRemoteDevice(DOCK), "1");
        TestSupport.run(800);
        assertTrue(link.connected);
        // dockLevel is private, so reflection sets it to 1 once the connection is up.
        Field level = BleDockManager.class.getDeclaredField("dockLevel");
        level.setAccessible(true);
        level.setInt(docks, 1);

        PopupPanel panel = new PopupPanel(activity, host,
                new CameraSettingsBuilder(params, docks).buildMenus(activity, host, callback));
        panel.show();
        idle();
        assertTrue(panel.isShowing());
        assertEquals("4000\u00d73000", value(s(R.string.Photo_Quality)));
        assertEquals("1920\u00d71080", value(s(R.string.Video_Quality)));

        // Host child count before the choice; matching it afterwards shows the dropdown was
        // removed once an option was picked.
        int views = host.getChildCount();
        choose(s(R.string.Photo_Quality), "2592\u00d71944");
        // The second photo tier is stored as quality index 1.
        assertEquals(1, Preferences.getPictureQuality(activity));
        assertEquals("2592\u00d71944", value(s(R.string.Photo_Quality)));
        assertEquals(views, host.getChildCount());

        // Software face mode leaves the video sizes of that mode: the high tiers are unset, so
        // only the default size can be chosen.
        choose(s(R.string.gw_face_mode), s(R.string.gw_face_mode_software));
        assertTrue(CameraView.isFaceSoftwareMode(activity));
        row(s(R.string.Video_Quality)).performClick();
        List<TextView> video = dropdown();
        // Three entries, the first disabled. The third, 640×480, is the one that can be picked,
        // and it is stored as quality 2.
        assertEquals(3, video.size());
        assertFalse(video.get(0).isEnabled());
        assertEquals("640\u00d7480", video.get(2).getText().toString());
        assertTrue(video.get(2).isEnabled());
        video.get(2).performClick();
        assertEquals(2, Preferences.getVideoQuality(activity));

        toggle(s(R.string.gw_manual));
        assertTrue(ManualModeHelper.isEnabled(activity));
        toggle(s(R.string.Mute_Sound));
        assertTrue(Preferences.getShutterSound(activity));

        choose(s(R.string.gw_ir_sensitivity), "3");
        // Gives the link time to write before the newest command the device received is compared
        // byte for byte.
        TestSupport.run(100);
        assertArrayEquals(new byte[] {5, (byte) 0xAF, 0x2C, 1, 0, 3}, dock.commands.get(dock.commands.size() - 1));

        // The video and IR choices add no entry, and the long popup's mute toggle reports mute
        // rather than sound.
        assertEquals(List.of("photo", "face", "manual", "mute"), calls);
        panel.hide();
        assertFalse(panel.isShowing());
    }

    @Test
    public void theShortPopupSetsFaceModeAndSoundAndOpensTheCustomSetting() {
        // The short item list uses the same helpers. Here the mute toggle reports sound and the
        // custom row reports custom, as the final order shows.
        PopupPanel panel = new PopupPanel(activity, host, new PopupItemFactory(params).buildItems(activity, host, callback));
        panel.show();
        idle();
        assertEquals(s(R.string.gw_face_mode_hardware), value(s(R.string.gw_face_mode)));
        choose(s(R.string.gw_face_mode), s(R.string.gw_face_mode_software));
        assertTrue(CameraView.isSoftwareFaceMode(activity));
        assertEquals(s(R.string.gw_face_mode_software), value(s(R.string.gw_face_mode)));
        toggle(s(R.string.Mute_Sound));
        assertTrue(Preferences.getShutterSound(activity));
        row(s(R.string.gw_facetracking_custom_setting)).performClick();
        assertEquals(List.of("face", "sound", "custom"), calls);
    }
}
