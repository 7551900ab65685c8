/*
 * Checks the joystick editor that sets a face-tracking target. A helper builds a 900x600 turnable
 * area holding a drag area, a knob and seven buttons. Two controllers are shown on such areas, one
 * upright for the dock and one turned 90 degrees for the stick. Arrow presses followed by confirm
 * must move the knob and store the target for the orientation shown. Each press is followed by a
 * short looper idle, so layout catches up before the next step.
 */
package com.torrodor.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.galnovio.wonderfie.view.DragRelativeLayout;
import com.torrodor.lib.Preferences;
import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.ui.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JoystickTest {

    /** The screen's editor: a 900x600 turnable area with the drag area, its knob and the buttons. */
    private static RotateLayout editor(Activity activity, FrameLayout root) {
        // Each call builds its own turnable layout, so the two controllers in the test never share
        // views even though both sit on the same root.
        RotateLayout rotate = new RotateLayout(activity);
        RelativeLayout content = new RelativeLayout(activity);
        DragRelativeLayout area = new DragRelativeLayout(activity);
        area.setId(R.id.joystick_drag_area);
        View knob = new View(activity);
        knob.setId(R.id.joystick_knob);
        area.addView(knob, new RelativeLayout.LayoutParams(10, 10));
        content.addView(area, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        for (int id : new int[] {R.id.joystick_cancel, R.id.joystick_confirm, R.id.joystick_reset, R.id.joystick_left,
                R.id.joystick_up, R.id.joystick_right, R.id.joystick_down}) {
            View button = new View(activity);
            button.setId(id);
            content.addView(button, new RelativeLayout.LayoutParams(40, 40));
        }
        rotate.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The fixed 900x600 size is what the asserted knob and area sizes and positions are
        // measured against.
        root.addView(rotate, new FrameLayout.LayoutParams(900, 600));
        return rotate;
    }

    private static void layout() {
        // Advancing the main looper 100 ms runs pending layout and posted work, so sizes and
        // positions read afterwards are current.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void press(View editor, int... ids) {
        for (int id : ids) {
            // Each click is laid out before the next, so every move starts from the knob's updated
            // position.
            editor.findViewById(id).performClick();
            layout();
        }
    }

    @Test
    public void confirmingSavesTheTargetOfTheShownOrientationForDockAndStick() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        RotateLayout dockEditor = editor(activity, root);
        RotateLayout stickEditor = editor(activity, root);
        layout();
        // A one-element array lets the anonymous listener set a flag that the test reads later.
        final boolean[] confirmed = {false};

        // Upright, dock set: the knob starts at the saved default (0, -0.1), a side of 600 px.
        JoystickController dock = new JoystickController(dockEditor, false);
        dock.setListener(new JoystickController.JoystickListener() {
            public void onConfirm() {
                confirmed[0] = true;
            }

            public void onCancel() {
            }
        });
        dock.show();
        layout();
        View knob = dockEditor.findViewById(R.id.joystick_knob);
        // The knob is 200 px, a third of the 600 px short side. Its left edge of 350 is 450, the
        // middle of the 900 px width, minus half the knob, so x 0 sits at the centre.
        assertEquals(200, knob.getWidth());
        assertEquals(450 - 100, knob.getLeft());
        // Two right presses take HX from 0 to 0.1 and one up press takes HY from -0.1 to -0.15.
        // Each step therefore moves 0.05, and up lowers y.
        press(dockEditor, R.id.joystick_right, R.id.joystick_right, R.id.joystick_up, R.id.joystick_confirm);
        assertTrue(confirmed[0]);
        assertEquals(0.1f, Preferences.getFaceTrackingMidpointHX(activity), 0.005f);
        assertEquals(-0.15f, Preferences.getFaceTrackingMidpointHY(activity), 0.005f);
        dock.hide();

        // Turned sideways, stick set: the area is 600x900 now and starts at (0, -0.2); the knob is
        // pushed past the left edge, where it stops.
        JoystickController stick = new JoystickController(stickEditor, true);
        // Turned by 90 degrees, the area's width and height swap, so its width is now the 600 px
        // side.
        stick.setRotation(90);
        stick.show();
        layout();
        View area = stickEditor.findViewById(R.id.joystick_drag_area);
        assertEquals(600, area.getWidth());
        assertEquals(900, area.getHeight());
        // Eight left steps of 0.05 would reach -0.4, but the knob stops at the left edge. A 200 px
        // knob in a 600 px area can move its centre only 200 px, which is (600 - 200) / 600 / 2,
        // about -0.333.
        for (int i = 0; i < 8; i++) {
            press(stickEditor, R.id.joystick_left);
        }
        // One down step takes the stick's VY from -0.2 to -0.15.
        press(stickEditor, R.id.joystick_down, R.id.joystick_confirm);
        assertEquals(0, stickEditor.findViewById(R.id.joystick_knob).getLeft());
        assertEquals(-(600 - 200) / 600f / 2, Preferences.getFaceTrackingMidpointStickVX(activity), 0.005f);
        assertEquals(-0.15f, Preferences.getFaceTrackingMidpointStickVY(activity), 0.005f);
        // The dock's HX and the stick's horizontal Y keep their values, so confirming while turned
        // writes only the stick's vertical pair.
        assertEquals(0.1f, Preferences.getFaceTrackingMidpointHX(activity), 0.005f);
        assertEquals(-0.1f, Preferences.getFaceTrackingMidpointStickHY(activity), 0.005f);
    }
}
