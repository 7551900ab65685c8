/*
 * Tests the stick screen's popup menu and its face-target joystick under Robolectric. The two
 * AppConfig flags in FEATURES are switched on before and off after each test, because AppConfig is
 * one shared instance. The helpers row and choose find popup rows and dropdown options by their
 * visible text and fail the test when none matches. The test sets software face mode and mute from
 * the popup, then places the face target with the joystick, reached once from the popup row and
 * once by a long press on the preview.
 */
package com.torrodor.stick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.util.AppConfig;
import com.torrodor.camera.CameraScreen;
import com.torrodor.camera.CameraView;
import com.torrodor.lib.Preferences;
import com.torrodor.ui.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInCamera.class, StandInCamera.Jpeg.class})
public class StickMenuTest {
    private StickScreen screen;

    @After
    public void closeScreen() {
        if (screen != null) {
            screen.close();
        }
    }

    private static final String[] FEATURES = {"isFaceModeChoice", "isStickFaceTrackingCustom"};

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
    }

    /** The popup row with this title. */
    private static View row(Main main, int title) {
        // Scans the popup's rows and returns the first whose text1 view shows the resource string;
        // rows without a text1 view are skipped.
        ViewGroup rows = (ViewGroup) main.findViewById(R.id.popup_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = (TextView) rows.getChildAt(i).findViewById(android.R.id.text1);
            if (text != null && main.getString(title).equals(text.getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("no row " + main.getString(title));
        return null;
    }

    /** Picks an option of the dropdown the row opens (the dropdown is the host's last view). */
    private static void choose(Main main, int title, int option) throws InterruptedException {
        row(main, title).performClick();
        // The clicked row adds its dropdown as the host's last child; the options are the children
        // of that view's first child.
        ViewGroup host = (ViewGroup) main.findViewById(R.id.stick_popup_host);
        ViewGroup list = (ViewGroup) ((ViewGroup) host.getChildAt(host.getChildCount() - 1)).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof TextView && main.getString(option).equals(((TextView) child).getText().toString())) {
                child.performClick();
                // The 100 ms after the click lets the choice be applied before the caller checks
                // it.
                TestSupport.run(100);
                return;
            }
        }
        fail("no option " + main.getString(option));
    }

    @Test
    public void thePopupSetsFaceModeAndSoundAndTheJoystickPlacesTheFaceTarget() throws Exception {
        screen = new StickScreen(CameraScreen.picture(320, 240, 100, 60, 80));
        Main main = screen.main;
        // Sound starts on, with the sound button selected.
        assertTrue(main.soundButton.isSelected());

        // The popup: software face mode moves the faces to the face surface; mute mutes the shutter.
        screen.click(R.id.stick_menu_button);
        assertTrue(main.popupPanel.isShowing());
        choose(main, R.string.gw_face_mode, R.string.gw_face_mode_software);
        assertTrue(CameraView.isSoftwareFaceMode(main));
        assertEquals(View.VISIBLE, main.faceSurfaceView.getVisibility());
        assertTrue(main.cameraView.isSoftwareDetection());
        // The mute switch is the checkbox inside the Mute_Sound row.
        row(main, R.string.Mute_Sound).findViewById(android.R.id.checkbox).performClick();
        // The switch slides, then takes the new state.
        assertTrue(StickScreen.waitFor(() -> Preferences.getShutterSound(main), 3000));
        assertTrue(main.soundMuted);
        assertFalse(main.soundButton.isSelected());

        // Its face target row closes it and opens the joystick in place of the controls; two steps
        // right and confirm keep the stick's target there.
        row(main, R.string.gw_facetracking_custom_setting).performClick();
        // 100 ms for the popup to close and the joystick to replace the camera bar.
        TestSupport.run(100);
        assertFalse(main.popupPanel.isShowing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.stick_joystick).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.stick_camera_bar).getVisibility());
        screen.click(R.id.joystick_right);
        screen.click(R.id.joystick_right);
        screen.click(R.id.joystick_confirm);
        // After exactly two right steps and confirm, the stored horizontal target must be 0.1,
        // within 0.005.
        assertEquals(0.1f, Preferences.getFaceTrackingMidpointStickHX(main), 0.005f);
        assertEquals(View.GONE, main.findViewById(R.id.stick_joystick).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.stick_camera_bar).getVisibility());

        // A long press on the preview opens it too; cancel keeps the target.
        View touch = main.findViewById(R.id.stick_touch_layer);
        // Both events share the down time t; the UP comes 800 ms later only after the joystick has
        // shown, so the press is held as long as it takes.
        long t = SystemClock.uptimeMillis();
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        assertTrue(StickScreen.waitFor(() -> main.findViewById(R.id.stick_joystick).getVisibility() == View.VISIBLE, 3000));
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 100, 100, 0));
        // The left step is then discarded by cancel: the value stays 0.1 and the camera bar is
        // back.
        screen.click(R.id.joystick_left);
        screen.click(R.id.joystick_cancel);
        assertEquals(View.VISIBLE, main.findViewById(R.id.stick_camera_bar).getVisibility());
        assertEquals(0.1f, Preferences.getFaceTrackingMidpointStickHX(main), 0.005f);
    }
}
