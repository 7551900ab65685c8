package com.torrodor.camare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;

import com.torrodor.camera.CameraScreen;
import com.torrodor.capture.ShutterController;
import com.torrodor.lib.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;

import standin.StandInCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInCamera.class, StandInCamera.Jpeg.class})
public class DetectionManagerTest {

    @Test
    public void aDetectedObjectIsOutlinedAndStartsOneCountdownPhotoPerFiveSeconds() throws Exception {
        // Each 640x480 frame has a 120 px square at (300, 160), so the square spans x 300 to 420
        // and y 160 to 280.
        StandInCamera.install(CameraScreen.picture(640, 480, 300, 160, 120));
        CameraScreen screen = new CameraScreen();
        GestureRecognitionShowView gestures = new GestureRecognitionShowView(screen.activity);
        screen.root.addView(gestures, new FrameLayout.LayoutParams(320, 240));
        // A two-second countdown, so the 3000 ms wait below covers it with time left to save the
        // photo.
        Preferences.setCountDownSecFace(screen.activity, 2);
        screen.cameraView.startPreview();
        CameraScreen.idle(100);
        // Photos already in the camera folder are counted first, so only the one taken here adds
        // to the total.
        int before = CameraScreen.photos().length;

        DetectionManager detection = DetectionManager.getInstance();
        detection.init(screen.activity, screen.cameraView, screen.countdown,
                new ShutterController(screen.activity, null, screen.cameraView));
        detection.setGestureView(gestures);
        detection.start2();
        assertTrue(detection.isRunning());
        CameraScreen.idle(1500);

        // The square, found on the 640x480 frames, is outlined at half size on the 320x240 overlay.
        assertEquals(View.VISIBLE, screen.countdown.getVisibility());
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        gestures.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        // Exactly one rectangle is drawn. The frame-to-overlay scale is 320/640 = 0.5, so 300 maps
        // to 150, 160 to 80, 420 to 210 and 280 to 140, each within 3 px.
        assertEquals(1, drawn.getRectPaintHistoryCount());
        ShadowCanvas.RectPaintHistoryEvent box = drawn.getDrawnRect(0);
        assertEquals(150, box.left, 3);
        assertEquals(80, box.top, 3);
        assertEquals(210, box.right, 3);
        assertEquals(140, box.bottom, 3);

        // The countdown ends in one picture; the square stays in view, but the next countdown
        // may start only 5 s after the first.
        CameraScreen.idle(3000);
        assertEquals(before + 1, CameraScreen.photos().length);
        detection.stop();
        assertFalse(detection.isRunning());
        // Stopping also hides the overlay.
        assertEquals(View.GONE, gestures.getVisibility());
        // Lets pending work settle before the camera is released.
        CameraScreen.idle(100);
        screen.cameraView.releaseCamera();
    }
}
