/*
 * Tests the stick's settings screen: which rows it shows, and, from a connected stick screen, the
 * face mode page, the shutter sound switch, the version check against the test BackendServer and
 * the load-face result. Robolectric does not launch activities started by a click. Each step
 * therefore takes the recorded Intent from the shadow and builds the next activity from it by
 * hand. Three Gw feature keys are set to true before each test and to false after it, and
 * FaceUtil.isEnable is reset, so these switches do not carry over into other tests.
 */
package com.torrodor.stick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.dialog.MessageDialog;
import com.galnovio.wonderfie.util.AppConfig;
import com.iflytek.facedemo.util.FaceUtil;
import com.torrodor.camera.CameraScreen;
import com.torrodor.camera.CameraView;
import com.torrodor.lib.Preferences;
import com.torrodor.ui.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInCamera.class, StandInCamera.Jpeg.class})
public class StickSettingTest {
    private StickScreen screen;

    // The first test builds Setting directly and never assigns screen, so the null check is needed
    // there.
    @After
    public void closeScreen() {
        if (screen != null) {
            screen.close();
        }
    }

    // featuresOff writes "false" to these keys rather than removing them from the Gw section.
    private static final String[] FEATURES = {"isFaceModeChoice", "isStickFaceTrackingCustom", "isSettingCheckVersion"};

    @Before
    public void featuresOn() {
        for (String key : FEATURES) {
            AppConfig.getInstance().getSection("Gw").setProperty(key, "true");
        }
    }

    @After
    public void featuresOff() {
        for (String key : FEATURES) {
            AppConfig.getInstance().getSection("Gw").setProperty(key, "false");
        }
        // Restores the static flag that the face mode test turns off, even when that test fails
        // between its two writes.
        FaceUtil.isEnable = true;
    }

    // The id must name a TextView in the given activity, or the cast throws.
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theSettingsShowTheSticksRowsAndNoneOfTheDocks() {
        // Built with no stick connected and no StickScreen, so the rows depend only on the layout
        // and the Gw features switched on in featuresOn.
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        for (int id : new int[] {R.id.back_button, R.id.face_mode_layout, R.id.shutter_sound_switch,
                R.id.load_face_layout, R.id.check_version_layout, R.id.version_text}) {
            View row = setting.findViewById(id);
            // isShown alone would accept a row with zero height, so the height check also requires
            // each row to take up space.
            assertTrue(row.isShown() && row.getHeight() > 0);
        }
        // mode_layout must be absent from the layout altogether, not merely hidden.
        assertNull(setting.findViewById(R.id.mode_layout));
    }

    @Test
    public void theSettingsChooseFaceModeAndSoundCheckTheVersionAndLoadTheFaceTarget() throws Exception {
        BackendServer server = TestSupport.server();
        screen = new StickScreen(CameraScreen.picture(320, 240, 100, 60, 80));
        Main main = screen.main;
        screen.click(R.id.stick_settings_button);
        // The click only records a start-for-result on the shadow. opened.intent is reused at the
        // end to deliver the result back to main.
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Setting.class.getName(), opened.intent.getComponent().getClassName());
        // Building from the recorded intent gives the settings activity the same extras the camera
        // screen sent.
        ActivityController<Setting> settings = Robolectric.buildActivity(Setting.class, opened.intent).setup();
        Setting setting = settings.get();
        assertEquals(main.getString(R.string.gw_face_mode_hardware), text(setting, R.id.face_mode_value));
        assertEquals("1.0", text(setting, R.id.version_text));

        // The face mode page: software is refused while the face library is off, then taken.
        setting.findViewById(R.id.face_mode_layout).performClick();
        Intent page = shadowOf(setting).getNextStartedActivity();
        // The detail page learns which list to show from the Type extra; the face mode row sends
        // 7.
        assertEquals(7, page.getIntExtra("Type", -1));
        SettingDetail detail = Robolectric.buildActivity(SettingDetail.class, page).setup().get();
        assertEquals(main.getString(R.string.gw_face_mode), text(detail, R.id.title_text));
        ListView options = (ListView) detail.findViewById(R.id.option_list);
        assertEquals(2, options.getAdapter().getCount());
        FaceUtil.isEnable = false;
        // A null view is passed, and position 1 with id 1 is picked; the checks that follow show
        // this is the software option.
        options.performItemClick(null, 1, 1);
        assertEquals(main.getString(R.string.FR_notSupport_sw), ShadowToast.getTextOfLatestToast());
        // With the face library off, the choice ends in a refusal toast, and the stored mode stays
        // as it was.
        assertFalse(CameraView.isSoftwareFaceMode(detail));
        FaceUtil.isEnable = true;
        options.performItemClick(null, 1, 1);
        assertTrue(CameraView.isSoftwareFaceMode(detail));
        assertTrue(CameraView.isSoftwareFaceDetection(detail));
        detail.findViewById(R.id.back_button).performClick();
        assertTrue(detail.isFinishing());
        // The settings are paused and resumed so the row's value is read again after the detail
        // page finished.
        settings.pause().resume();
        assertEquals(main.getString(R.string.gw_face_mode_software), text(setting, R.id.face_mode_value));

        // The shutter sound switch.
        setting.findViewById(R.id.shutter_sound_switch).performClick();
        assertTrue(Preferences.getShutterSound(setting));
        assertEquals(R.drawable.allproj_switch_on,
                shadowOf(((ImageView) setting.findViewById(R.id.shutter_sound_switch)).getDrawable()).getCreatedFromResId());
        // Back on the camera screen, the sound button shows the sound off.
        screen.controller.pause().resume();
        assertFalse(main.soundButton.isSelected());

        // The version check against the backend: a newer version is offered, then none is.
        server.latestVersionCode = 5;
        try {
            setting.findViewById(R.id.check_version_layout).performClick();
            assertTrue(StickScreen.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog, 5000));
            MessageDialog update = (MessageDialog) ShadowDialog.getLatestDialog();
            assertEquals("Version 5", ((TextView) update.findViewById(com.galnovio.wonderfiebasic.R.id.tv_message))
                    .getText().toString());
        } finally {
            // Restored in finally so the check below sees version 1; for any ver of 1 or more the
            // server then answers RetCode 0.
            server.latestVersionCode = 1;
        }
        setting.findViewById(R.id.check_version_layout).performClick();
        String latest = setting.getString(com.galnovio.wonderfiebasic.R.string.wf_version_latest);
        // Waited for up to 5000 ms because the answer comes from the server over HTTP.
        assertTrue(StickScreen.waitFor(() -> latest.equals(ShadowToast.getTextOfLatestToast()), 5000));

        // Load face: the settings close with 100 and the camera screen opens the face target editor.
        setting.findViewById(R.id.load_face_layout).performClick();
        assertTrue(setting.isFinishing());
        assertEquals(Main.RESULT_LOAD_FACE, shadowOf(setting).getResultCode());
        // Robolectric does not pass the result back on its own, so receiveResult hands it to main
        // with the intent that main started.
        shadowOf(main).receiveResult(opened.intent, Main.RESULT_LOAD_FACE, null);
        // The joystick becoming visible is how the test sees that the face target editor opened.
        assertEquals(View.VISIBLE, main.findViewById(R.id.stick_joystick).getVisibility());
    }
}
