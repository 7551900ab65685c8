/*
 * Checks that the dock camera's settings reach the open camera, the dock and the headset audio,
 * whether they are stored through Preferences or picked in Setting, SettingDetail and the dock
 * menu. Each test builds a DockScreen, drives the views and the activities started from it, and
 * reads the result back. The result comes from Preferences, the camera parameters through
 * camera(), the dock's command frames or the AudioManager. The photo-scale and version-check flags
 * of the shared Gw config section are reset in finally blocks, and FeatureFlags.supportBlueHeadset
 * is reset in the @After method.
 */
package com.torrodor.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.dialog.MessageDialog;
import com.galnovio.wonderfie.util.AppConfig;
import com.torrodor.camera.CameraParams;
import com.torrodor.camera.CameraView;
import com.torrodor.lib.FeatureFlags;
import com.torrodor.lib.Preferences;
import com.torrodor.overlay.DropdownOption;
import com.torrodor.ui.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

/** Runs with Robolectric's own camera (the settings need no frames), as the backend tests do. */
@RunWith(RobolectricTestRunner.class)
public class DockSettingsTest {

    /** Starts the activity the intent names, as the system would. */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the detail page the row starts and picks the option at position. */
    private static SettingDetail pick(Setting setting, int row, int position) throws InterruptedException {
        setting.findViewById(row).performClick();
        // The row's click only records the started intent in the shadow, so the detail page is
        // built from that intent here. Its list item at position is then clicked, and 50 ms of
        // work lets the pick be stored.
        SettingDetail detail = open(SettingDetail.class, shadowOf(setting).getNextStartedActivity());
        ((ListView) detail.findViewById(R.id.setting_detail_list)).performItemClick(null, position, 0);
        TestSupport.run(50);
        return detail;
    }

    @Test
    public void theStoredQualitiesExposureAndPhotoScaleReachTheCamera() throws Exception {
        // The Gw section is shared config, so the finally block turns the flag off again for the
        // tests after this one.
        Properties gw = AppConfig.getInstance().getSection("Gw");
        gw.setProperty("isEnablePhotoScale", "true");
        try {
            DockScreen screen = new DockScreen();
            Main main = screen.main;
            // The camera offers 4:3 sizes and a 16:9 one; the settings store Low photos, High
            // videos (the larger of two 4:3 previews) and EV +2, and the camera opens again when
            // the screen is back.
            Camera.Parameters params = main.cameraView.getCamera().getParameters();
            // The camera gets three 4:3 picture sizes plus 640x360, and two 4:3 previews plus
            // 640x360, so each quality choice has a distinct answer.
            params.set("picture-size-values", "320x240,640x480,800x600,640x360");
            params.set("preview-size-values", "320x240,640x480,640x360");
            main.cameraView.getCamera().setParameters(params);
            Preferences.setPictureQuality(main, 2);
            Preferences.setVideoQuality(main, 0);
            Preferences.setExposureValue(main, 2);
            screen.controller.pause().resume();
            // Low gives the smallest picture, 320x240. High video gives the larger 4:3 preview,
            // 640x480, not the 16:9 one. EV +2 reads back as 4 compensation steps.
            assertEquals("320x240 640x480 4", camera(main));
            // The photo scale toggle: 16:9 pictures and preview.
            screen.click(R.c.aL);
            // With the scale on, both sizes become 640x360, the only 16:9 entry in each list.
            assertEquals("640x360 640x360 4", camera(main));
        } finally {
            gw.setProperty("isEnablePhotoScale", "false");
        }
    }

    /** The open camera's picture size, preview size and exposure compensation (in its steps). */
    private static String camera(Main main) {
        Camera.Parameters params = main.cameraView.getCamera().getParameters();
        // Formats as picture size, preview size and exposure, for example "320x240 640x480 4".
        return params.getPictureSize().width + "x" + params.getPictureSize().height + " " + params.getPreviewSize().width + "x"
                + params.getPreviewSize().height + " " + params.getExposureCompensation();
    }

    @Test
    public void theSettingsShowAndChangeEachSettingAndCheckTheVersion() throws Exception {
        BackendServer server = TestSupport.server();
        Properties gw = AppConfig.getInstance().getSection("Gw");
        gw.setProperty("isSettingCheckVersion", "true");
        try {
            DockScreen screen = new DockScreen();
            // The settings button opens the settings, for their answer, with the camera's sizes.
            screen.click(R.c.aM);
            // The settings are started for a result, so the intent comes from the shadow's
            // started-for-result record.
            Intent intent = shadowOf(screen.main).getNextStartedActivityForResult().intent;
            assertEquals(Setting.class.getName(), intent.getComponent().getClassName());
            CameraParams params = intent.getParcelableExtra(CameraParams.class.getCanonicalName());
            // The largest area over all supported picture sizes, width times height, must equal
            // the area of the first size CameraParams carries.
            int largest = 0;
            for (android.hardware.Camera.Size size : screen.main.cameraView.getCamera().getParameters().getSupportedPictureSizes()) {
                largest = Math.max(largest, size.width * size.height);
            }
            assertEquals(largest, params.getPictureSizes().get(0).a() * params.getPictureSizes().get(0).b());
            ActivityController<Setting> settings = Robolectric.buildActivity(Setting.class, intent).setup();
            Setting setting = settings.get();
            // Before any pick, the mode row shows High and the remote delay shows 2 seconds.
            assertEquals(setting.getString(R.string.High), text(setting, R.id.mode_text));
            assertEquals("2 " + setting.getString(R.string.Second), text(setting, R.id.remote_delay_text));

            // Each row opens its page; a pick is stored and shows when the settings come back.
            pick(setting, R.id.eye_open_delay_item, 2);
            assertEquals(5, Preferences.getCountDownSecFace(setting));
            pick(setting, R.id.remote_delay_item, 0);
            assertEquals(0, Preferences.getCountDownSecRemote(setting));
            pick(setting, R.id.video_quality_item, 2);
            assertEquals(2, Preferences.getVideoQuality(setting));
            // Quality rows store the picked position itself: video 2, and picture 1, which reads
            // as Medium.
            pick(setting, R.id.mode_layout, 1);
            assertEquals(1, Preferences.getPictureQuality(setting));
            settings.pause().resume();
            assertEquals(setting.getString(R.string.Slow), text(setting, R.id.eye_open_delay_text));
            assertEquals(setting.getString(R.string.Immediately), text(setting, R.id.remote_delay_text));
            assertEquals(setting.getString(R.string.Medium), text(setting, R.id.mode_text));
            setting.findViewById(R.id.grid_switch).performClick();
            assertTrue(Preferences.isGridEnabled(setting));

            // The pages no row opens here: exposure, face mode, tracking speed, frame size and the
            // joystick speed, which goes to the dock.
            String[] titles = {"", "", "", "", "", "", setting.getString(R.string.ExposureValue),
                    setting.getString(R.string.gw_face_mode), setting.getString(R.string.gw_tracking_speed),
                    setting.getString(R.string.gw_facetracking_frame_size_custom_setting),
                    setting.getString(R.string.swiftcam_set_joy_stick_speed)};
            // Both arrays are indexed by page type, so entries 0 to 5 are unused. Types 6 to 10
            // have 5, 2, 3, 20 and 3 options.
            int[] counts = {0, 0, 0, 0, 0, 0, 5, 2, 3, 20, 3};
            for (int type = 6; type <= 10; type++) {
                Intent page = new Intent(setting, SettingDetail.class).putExtra("Type", type).putExtra("speed", 2)
                        .putExtra(CameraParams.class.getCanonicalName(), params);
                SettingDetail detail = open(SettingDetail.class, page);
                assertEquals(titles[type], text(detail, R.id.title_text));
                ListView list = (ListView) detail.findViewById(R.id.setting_detail_list);
                assertEquals(counts[type], list.getAdapter().getCount());
                // The count taken before the pick makes framesSince see only the frames this pick
                // sends.
                int from = screen.dock.commands.size();
                // Each page's first option is picked. On the exposure page that gives EV -2, and
                // on the face-mode page it turns off both software face mode and software face
                // detection.
                list.performItemClick(null, 0, 0);
                TestSupport.run(100);
                int value = ((DropdownOption) list.getAdapter().getItem(0)).getValue();
                if (type == 6) {
                    assertEquals(-2, Preferences.getExposureValue(detail));
                } else if (type == 7) {
                    assertTrue(!CameraView.isSoftwareFaceMode(detail) && !CameraView.isSoftwareFaceDetection(detail));
                } else if (type == 8) {
                    // The first tracking speed is labelled high and is stored as its own value.
                    assertEquals(setting.getString(R.string.gw_tracking_speed_high),
                            ((DropdownOption) list.getAdapter().getItem(0)).getLabel());
                    assertEquals(value, Preferences.getTrackingSpeed(detail));
                } else if (type == 9) {
                    // The first frame-size option stores a ratio of 0.2.
                    assertEquals(0.2f, Preferences.getFaceTrackingFrameSizeRatio(detail), 0.001f);
                } else {
                    // The joystick-speed pick sends the dock a frame whose third byte is 0x32.
                    assertEquals("05 AF 32 02 03 00", screen.framesSince(from, 0x32).get(0));
                }
            }

            // The version check asks the backend; a newer version is offered in a dialog.
            server.latestVersionCode = 5;
            setting.findViewById(R.id.check_version_item).performClick();
            // Polls up to 50 rounds of 100 ms, about 5 s, until the latest dialog is a
            // MessageDialog.
            for (int i = 0; i < 50 && !(ShadowDialog.getLatestDialog() instanceof MessageDialog); i++) {
                TestSupport.run(100);
            }
            MessageDialog dialog = (MessageDialog) ShadowDialog.getLatestDialog();
            assertEquals("Version 5", ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        } finally {
            server.latestVersionCode = 1;
            gw.setProperty("isSettingCheckVersion", "false");
        }
    }

    /** A sub-menu of the dock screen's menu opens its list over the menu; the pick is stored. */
    @Test
    public void aSubMenuOfTheDockMenuStoresThePick() throws Exception {
        DockScreen screen = new DockScreen();
        screen.click(R.id.dock_menu);
        // The first tap opens the remote countdown list. The second finds Immediately, whose last
        // match is the option in that open list, and the pick stores 0.
        tap(screen.main.findViewById(R.id.dock_menu_host), screen.main.getString(R.string.Camera_Countdown_Speed_Remote));
        tap(screen.main.findViewById(R.id.dock_menu_host), screen.main.getString(R.string.Immediately));
        assertEquals(0, Preferences.getCountDownSecRemote(screen.main));
    }

    /** The dock menu's photo quality and exposure reach the open camera at once; its headset switch stops and starts the headset audio. */
    @Test
    public void theDockMenusPhotoQualityExposureAndHeadsetTakeEffectAtOnce() throws Exception {
        AppConfig.getInstance().getSection("Gw").setProperty("isSupportBlueHeadset", "true");
        DockScreen screen = new DockScreen();
        Main main = screen.main;
        AudioManager audio = pairedHeadset();
        screen.click(R.id.dock_menu);
        View host = main.findViewById(R.id.dock_menu_host);
        tap(host, main.getString(R.string.Photo_Quality));
        tap(host, main.getString(R.string.Low));
        tap(host, main.getString(R.string.ExposureValue));
        tap(host, "EV 2");
        // The preview is 320x240 because DockScreen stores Low video quality. EV 2 reads back as 4
        // steps.
        assertEquals("320x240 320x240 4", camera(main));
        ArrayList<View> found = new ArrayList<View>();
        host.findViewsWithText(found, main.getString(R.string.Support_BluetoothHeadset), View.FIND_VIEWS_WITH_TEXT);
        // The headset row is found by its label, and its switch is the checkbox under the label's
        // parent.
        View headset = ((View) found.get(0).getParent()).findViewById(android.R.id.checkbox);
        // Off, on, off: the switch slides, then takes the new state.
        for (boolean on : new boolean[] {false, true, false}) {
            headset.performClick();
            TestSupport.run(600);
            assertEquals(on, audio.isBluetoothScoOn());
        }
    }

    /** A paired hands-free headset, in a build that supports headsets; the phone's audio. */
    private static AudioManager pairedHeadset() {
        // The device at this address gets the hands-free audio class and becomes the adapter's
        // only bonded device.
        Application app = RuntimeEnvironment.getApplication();
        FeatureFlags.supportBlueHeadset = true;
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:09");
        shadowOf(device).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE));
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    @After
    public void headsetSupportOff() {
        // pairedHeadset sets this static flag, so it is cleared after every test.
        FeatureFlags.supportBlueHeadset = false;
    }

    /** The row (or option) of the host that reads text is tapped; an open list's option comes last. */
    private static void tap(View host, String text) {
        ArrayList<View> found = new ArrayList<View>();
        host.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // The last match is used because an open list's option comes after its row. A text view
        // with no click listener passes the click to its parent row.
        View view = found.get(found.size() - 1);
        (view.hasOnClickListeners() ? view : (View) view.getParent()).performClick();
    }

    /** The headset switch of the dock settings turns the headset microphone off and on again. */
    @Test
    public void theHeadsetSwitchOfTheDockSettingsTurnsOffAndOn() throws Exception {
        AppConfig.getInstance().getSection("Gw").setProperty("isSupportBlueHeadset", "true");
        DockScreen screen = new DockScreen();
        screen.click(R.c.aM);
        Setting setting = open(Setting.class, shadowOf(screen.main).getNextStartedActivityForResult().intent);
        AudioManager audio = pairedHeadset();
        // The first click turns both the stored headset preference and SCO audio off, and the
        // second turns both on.
        setting.findViewById(R.id.bluetooth_headset_switch).performClick();
        assertFalse(Preferences.getBluetoothHeadset(setting));
        assertFalse(audio.isBluetoothScoOn());
        setting.findViewById(R.id.bluetooth_headset_switch).performClick();
        assertTrue(Preferences.getBluetoothHeadset(setting));
        assertTrue(audio.isBluetoothScoOn());
    }

    @Test
    public void theFacePositionRowOpensAnEditorWhoseButtonsAllShowOnANarrowScreen() throws Exception {
        DockScreen screen = new DockScreen();
        screen.click(R.c.aM);
        // The settings are answered with result code 100 and no data, which shows the joystick
        // editor on the dock screen.
        shadowOf(screen.main).receiveResult(shadowOf(screen.main).getNextStartedActivityForResult().intent, 100, null);
        TestSupport.run(100);
        View editor = screen.main.findViewById(R.id.dock_joystick);
        assertEquals(View.VISIBLE, editor.getVisibility());
        int[] at = new int[2];
        for (int id : new int[] {R.id.joystick_cancel, R.id.joystick_left, R.id.joystick_up, R.id.joystick_down,
                R.id.joystick_right, R.id.joystick_reset, R.id.joystick_confirm}) {
            TextView button = editor.findViewById(id);
            button.getLocationInWindow(at);
            // Each button is at least its minimum width and lies wholly within the editor's width.
            assertTrue(button.getWidth() >= button.getMinWidth() && at[0] >= 0 && at[0] + button.getWidth() <= editor.getWidth());
        }
    }

    @Test
    public void theGridSwitchShowsTheFramingGridOverThePreview() throws Exception {
        DockScreen screen = new DockScreen();
        View grid = screen.main.findViewById(R.id.dock_grid);
        assertEquals(View.GONE, grid.getVisibility());
        Preferences.setGridEnabled(screen.main, true);
        // The stored grid setting shows on the screen only after a pause and resume.
        screen.controller.pause().resume();
        assertEquals(View.VISIBLE, grid.getVisibility());
    }
}
