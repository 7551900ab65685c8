/*
 * Robolectric tests for CameraActivity. Each test installs a 320x240 scene with
 * StandInCamera.install, then launches the activity for "Normal" use. The shutter test captures
 * twice on one activity. Between the two captures it turns on the "graph_late_beauty" preference,
 * so the plain picture must be taken first. It then compares the two pictures with stats. The
 * capture helper taps the shutter, polls for the PhotoPreviewActivity intent and decodes the file
 * named by its "filepath" extra.
 */
package com.galnovio.wonderfie.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;

import com.galnovio.graphlibray.view.CameraView;
import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.runtime.Settings;
import com.galnovio.wonderfiegraph.R;
import com.torrodor.camera.CameraScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInCamera;

/** The graph camera: a picture taken with the shutter, saved as it is or beautified (late beauty). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInCamera.class, StandInCamera.Jpeg.class})
public class CameraActivityTest {

    @Test
    public void shutterSavesThePictureAndLateBeautyAWhiterSmootherOne() throws Exception {
        // The scene is installed before the activity is built, so the camera opened during setup
        // already serves it.
        StandInCamera.install(CameraScreen.picture(320, 240, 100, 60, 80));
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).putExtra("UseFor", "Normal");
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, start).setup().get();

        // Late beauty off: the camera's JPEG itself is saved and shown.
        // The picture is taken at the camera's largest size, the scene scaled to it.
        Bitmap plain = capture(activity);
        int w = plain.getWidth();
        // Integer division keeps a 4:3 check exact, e.g. w=640 requires a height of 480.
        assertEquals(w * 3 / 4, plain.getHeight());
        assertTrue(w >= 320);
        // The probe points are given in 320-wide scene coordinates and scaled by w/320. At w=640
        // they land at (280,200) and (40,40).
        assertTrue(CameraScreen.isSquare(plain.getPixel(140 * w / 320, 100 * w / 320), true));
        assertTrue(CameraScreen.isSquare(plain.getPixel(20 * w / 320, 20 * w / 320), false));

        // Late beauty on: the beautified copy (at most 1.8 screen widths) is shown, lighter and
        // smoother on the background.
        Settings.getPreferences().edit().putBoolean("graph_late_beauty", true).commit();
        Bitmap beautified = capture(activity);
        assertEquals(beautified.getWidth() * 3 / 4, beautified.getHeight());
        double[] before = stats(plain), after = stats(beautified);
        // Brightness must rise by more than 3 green levels. The mean step must fall below 80%,
        // e.g. a step of 5 must drop under 4.
        assertTrue("brighter " + before[0] + " -> " + after[0], after[0] > before[0] + 3);
        assertTrue("smoother " + before[1] + " -> " + after[1], after[1] < before[1] * 0.8);
    }

    @Test
    public void theFrontCameraPreviewIsTurnedUprightAfterSwitching() throws Exception {
        StandInCamera.install(CameraScreen.picture(320, 240, 100, 60, 80));
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).putExtra("UseFor", "Normal");
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, start).setup().get();

        // The front camera's sensor is turned 270 degrees and its preview is mirrored: the
        // portrait screen shows it upright at a display orientation of 90.
        activity.findViewById(R.id.switch_camera).performClick();
        // The switch is processed here before the view and its camera are inspected.
        TestSupport.run(100);
        CameraView cameraView = (CameraView) activity.findViewById(R.id.camera_view);
        assertTrue(cameraView.isFrontCamera());
        // The camera is read from the view's private "camera" field by reflection, so the shadow
        // can report the orientation that was set on it.
        Camera camera = ReflectionHelpers.getField(cameraView, "camera");
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
    }

    /** Taps the shutter and returns the picture the preview screen is opened with. */
    private static Bitmap capture(CameraActivity activity) throws Exception {
        activity.findViewById(R.id.shutter).performClick();
        Intent preview = null;
        // This polls up to 50 rounds and stops at the first started intent. getNextStartedActivity
        // removes that intent from the queue, so a second capture sees only its own.
        for (int i = 0; i < 50 && preview == null; i++) {
            TestSupport.run(100);
            preview = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(preview);
        assertEquals("com.galnovio.wonderfie.photo.gui.PhotoPreviewActivity", preview.getComponent().getClassName());
        // The shutter must be clickable again after a capture, or the next capture could not tap
        // it.
        assertTrue(activity.findViewById(R.id.shutter).isClickable());
        Bitmap picture = BitmapFactory.decodeFile(preview.getStringExtra("filepath"));
        assertNotNull(picture);
        return picture;
    }

    /** Mean green and mean step between neighbours, over the beige background left of the square. */
    private static double[] stats(Bitmap bitmap) {
        double sum = 0, steps = 0;
        int n = 0;
        // Integer scale factor: widths from 320 to 639 give s=1, and 640 gives s=2.
        int s = bitmap.getWidth() / 320;
        for (int y = 10 * s; y < 200 * s; y++) {
            for (int x = 10 * s; x < 90 * s; x++) {
                int g = Color.green(bitmap.getPixel(x, y));
                sum += g;
                // x+1 stays inside the bitmap because x stays below 90*s, and 90*s is far less
                // than the width.
                steps += Math.abs(g - Color.green(bitmap.getPixel(x + 1, y)));
                n++;
            }
        }
        // Index 0 holds the mean green and index 1 holds the mean absolute step to the right-hand
        // neighbour.
        return new double[] {sum / n, steps / n};
    }
}
