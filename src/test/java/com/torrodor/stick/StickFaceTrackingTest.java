package com.torrodor.stick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import com.galnovio.graphlibray.FilterManager;
import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.util.AppConfig;
import com.galnovio.wonderfie.util.FileUtils;
import com.torrodor.ble.IspCommands;
import com.torrodor.camera.CameraScreen;
import com.torrodor.camera.CameraView;
import com.torrodor.ui.R;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInCamera;

/**
 * The StandInCamera shadows are the hooks that reportFaces and setPicture use to feed faces and
 * preview frames to the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInCamera.class, StandInCamera.Jpeg.class})
public class StickFaceTrackingTest {
    // The screen is kept in a field rather than a local so that closeScreen still reaches it when
    // an assertion fails partway through a test.
    private StickScreen screen;

    @After
    public void closeScreen() {
        // The field stays null if a test failed before it could build the screen.
        if (screen != null) {
            screen.close();
        }
    }

    // The third byte of each string matches one of the codes the tests filter sent commands by:
    // 0x24 for this turn and 0x11 for STOP.
    private static final String RIGHT = "05 AF 24 00 02 02";
    private static final String STOP = "05 AF 11 00 00 00";

    @After
    public void configBack() {
        // The first test sets this to true. Putting it back keeps that choice from reaching later
        // tests through the shared AppConfig instance.
        AppConfig.getInstance().getSection("Gw").setProperty("isFaceModeChoice", "false");
    }

    /** The colours of the boxes the view draws. */
    private static List<Integer> boxes(View view) {
        final List<Integer> colors = new ArrayList<>();
        // Gives the view the same 320x240 size as the camera picture so that it has bounds to draw
        // in.
        view.layout(0, 0, 320, 240);
        // This canvas records only the paint colour of each rectangle drawn, through either
        // overload, so the list holds one colour per box in drawing order. Other shapes are not
        // counted.
        view.draw(new Canvas(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                colors.add(paint.getColor());
            }

            @Override
            public void drawRect(android.graphics.RectF rect, Paint paint) {
                colors.add(paint.getColor());
            }
        });
        return colors;
    }

    private static String hint(Main main) {
        return ((TextView) main.findViewById(R.id.stick_hint_title)).getText().toString();
    }

    private static int photos() {
        // Counts every entry in the photo directory, so a rise of one means exactly one more
        // picture was saved.
        return new File(FileUtils.getCameraPhotoDir()).listFiles().length;
    }

    /** A crop of scikit-image's astronaut photo (160x160), one face. */
    private static Bitmap astronaut() throws Exception {
        // The native libraries are loaded first because Mat, Imgcodecs and Utils call into native
        // OpenCV code.
        FilterManager.getInstance().loadNativeLibs();
        byte[] png;
        try (InputStream in = StickFaceTrackingTest.class.getResourceAsStream("/faces/astronaut.png")) {
            png = in.readAllBytes();
        }
        Mat rgba = new Mat();
        // imdecode yields BGR pixels. They are converted to RGBA because Utils.matToBitmap fills
        // an ARGB_8888 bitmap from an RGBA Mat.
        Imgproc.cvtColor(Imgcodecs.imdecode(new MatOfByte(png), Imgcodecs.IMREAD_COLOR), rgba, Imgproc.COLOR_BGR2RGBA);
        Bitmap bitmap = Bitmap.createBitmap(rgba.cols(), rgba.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(rgba, bitmap);
        return bitmap;
    }

    @Test
    public void theStickFollowsHardwareAndSoftwareFacesInEachMode() throws Exception {
        screen = new StickScreen(CameraScreen.picture(320, 240, 100, 60, 80));
        Main main = screen.main;
        // This face spans x 240 to 300, centred at 270, right of the 320-wide frame's centre at
        // 160. That is why RIGHT is the command expected.
        StandInCamera.reportFaces(new Rect(240, 90, 300, 150));
        TestSupport.run(200);

        // The camera's own faces are drawn, white while the stick does not track.
        assertEquals(View.VISIBLE, main.stickFaceView.getVisibility());
        assertEquals(List.of(Color.WHITE), boxes(main.stickFaceView));

        // The face button: the face menu opens and the stick turns right toward the face.
        int from = screen.stick.commands.size();
        // from is the command count before the click, so sent(from, ...) checks only the commands
        // that follow it.
        screen.click(R.id.faceTrackButton);
        assertTrue(StickScreen.waitFor(() -> !screen.sent(from, 0x22, 0x24, 0x11).isEmpty(), 3000));
        assertEquals(View.VISIBLE, main.findViewById(R.id.stick_face_menu).getVisibility());
        assertEquals(List.of(RIGHT), screen.sent(from, 0x22, 0x24, 0x11));
        // The same single box is now green because the stick is tracking.
        assertEquals(List.of(Color.GREEN), boxes(main.stickFaceView));

        // Single mode: its hint; with the face on the target the stick stops and one picture is taken.
        screen.click(R.id.stick_face_single);
        assertEquals(main.getString(R.string.Single_Mode), hint(main));
        // This face is centred at x 160, the centre of the frame, so the stick should stop and
        // take one picture.
        StandInCamera.reportFaces(new Rect(130, 90, 190, 150));
        int before = photos();
        assertTrue(StickScreen.waitFor(() -> photos() == before + 1, 6000));
        // The whole sequence since from must be exactly the turn followed by the stop.
        assertEquals(List.of(RIGHT, STOP), screen.sent(from, 0x22, 0x24, 0x11));

        // The stick's tracking button (811): manual mode; a picture (3 s timer) ends it and the
        // mode resumes.
        screen.command(IspCommands.cmd43, 0);
        assertEquals(main.getString(R.string.Manual_Mode), hint(main));
        assertFalse(main.isTracking());
        screen.click(R.id.timer_button);
        screen.click(R.id.shutterButton);
        assertEquals("3", ((TextView) main.findViewById(R.id.stick_status_text)).getText().toString());
        String resumed = "(" + main.getString(R.string.Resume) + ")" + main.getString(R.string.Single_Mode);
        // The 10000 ms wait covers the 3 s timer, the picture and the mode resuming with its
        // "(Resume)" prefix.
        assertTrue(StickScreen.waitFor(() -> resumed.equals(hint(main)) && main.isTracking(), 10000));

        // The other modes and their hints.
        int[] buttons = {R.id.stick_face_couple, R.id.stick_face_auto, R.id.stick_face_tracking};
        int[] titles = {R.string.Couple_Mode, R.string.Auto_Mode, R.string.Tracking_Mode};
        for (int i = 0; i < 3; i++) {
            screen.click(buttons[i]);
            assertEquals(main.getString(titles[i]), hint(main));
            // The mode ids follow the button order: couple is 502, auto is 503 and tracking is
            // 504.
            assertEquals(502 + i, main.currentFaceMode);
            assertTrue(main.findViewById(buttons[i]).isSelected());
        }

        // Software detection, once chosen: the faces the preview frames show, on the face surface.
        AppConfig.getInstance().getSection("Gw").setProperty("isFaceModeChoice", "true");
        CameraView.setSoftwareFaceMode(main, true);
        StandInCamera.setPicture(astronaut());
        // The square photo is seen at its own shape.
        main.cameraView.setAspectRatio("1:1");
        screen.click(R.id.switchCameraButton);
        assertTrue(StickScreen.waitFor(() -> main.cameraView.getFaceBounds().size() == 1, 5000));
        assertEquals(View.VISIBLE, main.faceSurfaceView.getVisibility());
        assertEquals(View.GONE, main.stickFaceView.getVisibility());
        assertEquals(1, main.cameraView.getFaceBounds().size());
        // Face bounds are fractions of the image. The point (65, 55) in the 160-pixel crop is
        // (0.406, 0.344), and it must lie inside the one face found.
        assertTrue(main.cameraView.getFaceBounds().get(0).contains(65 / 160f, 55 / 160f));
        // One face gives exactly one box on the face surface.
        assertEquals(1, boxes(main.faceSurfaceView).size());
    }

    @Test
    public void aFaceAsideBeforeTheStickIsConnectedTurnsItOnceConnected() throws Exception {
        screen = new StickScreen(CameraScreen.picture(320, 240, 100, 60, 80));
        Main main = screen.main;
        StandInCamera.reportFaces(new Rect(240, 90, 300, 150));
        // While the dock is marked disconnected, a full second after the click must pass with no
        // 0x24 command.
        main.deviceManager.getDockConnection().connected = false;
        int from = screen.stick.commands.size();
        screen.click(R.id.faceTrackButton);
        TestSupport.run(1000);
        assertTrue(screen.sent(from, 0x24).isEmpty());

        main.deviceManager.getDockConnection().connected = true;
        // On reconnecting, the pending turn toward the face is sent without another click.
        assertTrue(StickScreen.waitFor(() -> screen.sent(from, 0x24).contains(RIGHT), 3000));
    }

    @Test
    public void aFaceModeTappedTwiceQuicklyStaysOff() throws Exception {
        screen = new StickScreen(CameraScreen.picture(320, 240, 100, 60, 80));
        Main main = screen.main;
        screen.click(R.id.faceTrackButton);
        assertEquals(View.VISIBLE, main.findViewById(R.id.stick_face_menu).getVisibility());

        // On and off again before the mode takes hold (700 ms): it stays off.
        screen.click(R.id.stick_face_single);
        // The second tap comes before the 700 ms settle time, so it cancels the first.
        screen.click(R.id.stick_face_single);
        TestSupport.run(1000);
        assertFalse(main.faceOverlayController.isBusy());
        // 0 means no face mode is active, and the overlay controller is no longer busy.
        assertEquals(0, main.currentFaceMode);
        assertFalse(main.findViewById(R.id.stick_face_single).isSelected());
    }
}
