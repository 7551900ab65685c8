package com.torrodor.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import com.galnovio.graphlibray.FilterManager;
import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.util.AppConfig;
import com.torrodor.camare.DetectionManager;
import com.torrodor.camera.CameraView;
import com.torrodor.lib.Preferences;
import com.torrodor.ui.R;

import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInCamera;

/**
 * The camera and JPEG shadows let each test set the picture the camera sees and the faces it
 * reports.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInCamera.class, StandInCamera.Jpeg.class})
public class DockTrackingTest {
    /** The dock's move and stop commands. */
    private static final int[] MOVES = {0x11, 0x25, 0x26, 0x27, 0x28};

    /** The camera finds faces itself, as the phone's camera may. */
    private static void hardwareFaces() {
        Camera camera = Camera.open(0);
        Camera.Parameters params = camera.getParameters();
        // A positive max-num-detected-faces-hw is how Camera.Parameters reports hardware face
        // detection, here with at most 3 faces.
        params.set("max-num-detected-faces-hw", 3);
        camera.setParameters(params);
        // Released so that the screen can open camera 0 itself.
        camera.release();
    }

    /** The dock screen on a camera that finds faces itself, looking at the square. */
    private static DockScreen hardwareFaceScreen() throws Exception {
        // The picture goes in first because hardwareFaces opens the camera; DockScreen then gets
        // null so it keeps this camera.
        StandInCamera.install(DockScreen.picture(320, 240, 120, 80, 60));
        hardwareFaces();
        return new DockScreen("Genie-Dock", "Genie_Ading", true, true, true, null);
    }

    private static String tip(Main main, int title, int message) {
        // Built the same way as DockScreen.latestDialog's "title|message".
        return main.getString(title) + "|" + main.getString(message);
    }

    @Test
    public void faceTrackingModesShowTheirTipsFollowFacesAndTakeAFacePicture() throws Exception {
        DockScreen screen = hardwareFaceScreen();
        Main main = screen.main;
        // The camera finds faces: the tip says how to follow them.
        assertEquals(tip(main, R.string.Tracking_Mode, R.string.dock_face_tracking_hint), DockScreen.latestDialog());
        Preferences.setCountDownSecFace(main, 2);
        Preferences.setCountDownSecRemote(main, 1);

        // Tracking on: the modes' panel opens in single mode with its tip; the square is a face.
        StandInCamera.reportFaces(new Rect(120, 80, 180, 140));
        // The reported rectangle is the square's own area, (120, 80) to (180, 140). Files are
        // counted first, so only new pictures are compared.
        int before = DockScreen.files("fiebot_", ".jpg").size();
        screen.click(R.c.an);
        assertTrue(main.trackingButton.isSelected());
        assertEquals("FaceTracking", main.overlayPanel.getTag());
        assertEquals(501, main.currentMode);
        assertEquals(tip(main, R.string.Single_Mode, R.string.Auto_tracking_single_face), DockScreen.latestDialog());
        assertEquals(View.VISIBLE, main.faceView.getVisibility());
        // The face in sight is shot after the face countdown.
        TestSupport.run(3500);
        // 3500 ms covers the 2-second face countdown and the shot.
        assertEquals(before + 1, DockScreen.files("fiebot_", ".jpg").size());

        // The face leaves the sight: the hint shows until it is back.
        StandInCamera.reportFaces();
        TestSupport.run(200);
        assertTrue(main.faceHintDialog.isShowing());
        StandInCamera.reportFaces(new Rect(120, 80, 180, 140));
        TestSupport.run(200);
        assertFalse(main.faceHintDialog.isShowing());
        // A face back in sight is shot again.
        TestSupport.run(2600);
        // 200 + 200 + 2600 ms after the first shot, again longer than the countdown.
        assertEquals(before + 2, DockScreen.files("fiebot_", ".jpg").size());

        // Other modes, each with its tip; a picture pauses the mode, which then resumes.
        screen.click(R.id.dock_mode_couple);
        assertEquals(502, main.currentMode);
        assertEquals(tip(main, R.string.Couple_Mode, R.string.Auto_tracking_couple_face), DockScreen.latestDialog());
        screen.click(R.id.dock_mode_follow);
        assertEquals(504, main.currentMode);
        assertEquals(tip(main, R.string.Tracking_Mode, R.string.Tracking_single_face_only), DockScreen.latestDialog());
        screen.click(R.c.ao);
        TestSupport.run(2000);
        assertEquals("(" + main.getString(R.string.Resume) + ")" + tip(main, R.string.Tracking_Mode, R.string.Tracking_single_face_only),
                DockScreen.latestDialog());
        assertEquals(504, main.currentMode);

        // The remote's infrared (600).
        screen.click(R.id.dock_mode_ir);
        assertTrue(main.findViewById(R.id.dock_ir_toggle).isSelected());
        assertEquals(tip(main, R.string.IR_Mode, R.string.Auto_tracking_remotes_IR), DockScreen.latestDialog());

        // Tracking off: no overlay, no mode.
        screen.click(R.c.an);
        assertFalse(main.trackingButton.isSelected());
        assertEquals(View.GONE, main.faceView.getVisibility());
        assertEquals(0, main.currentMode);
    }

    @Test
    public void aFaceOffCentreTurnsTheDockTowardItAndACentredFaceStopsIt() throws Exception {
        DockScreen screen = hardwareFaceScreen();
        screen.click(R.c.an);
        screen.click(R.id.dock_mode_follow);
        // Rear camera, the face left of and above the centre: the dock gets the key toward it.
        int from = screen.dock.commands.size();
        StandInCamera.reportFaces(new Rect(10, 10, 70, 70));
        List<String> frames = framesAfter(screen, from, MOVES);
        // The picture's centre is (160, 120) and the face's is (40, 40), to the left and above.
        // Only the last move frame is checked.
        assertEquals(frames.toString(), "05 AF 27 01 00 01", frames.get(frames.size() - 1));
        // The face in the centre: only stops.
        from = screen.dock.commands.size();
        StandInCamera.reportFaces(new Rect(130, 90, 190, 150));
        frames = framesAfter(screen, from, MOVES);
        // The rectangle's centre is (160, 120), the picture's own centre, so every move frame must
        // be the stop frame.
        assertTrue(frames.toString(), !frames.isEmpty() && frames.stream().allMatch(f -> f.equals("05 AF 11 00 00 00")));
    }

    /** A video follows faces (no face mode is chosen): a face off centre turns the dock. */
    @Test
    public void aVideoFollowsAFaceOffCentreWithTheDock() throws Exception {
        DockScreen screen = hardwareFaceScreen();
        screen.click(R.c.ax);
        screen.click(R.c.aX);
        TestSupport.run(700);
        assertTrue(screen.main.trackingButton.isSelected());
        int from = screen.dock.commands.size();
        StandInCamera.reportFaces(new Rect(10, 10, 70, 70));
        List<String> frames = framesAfter(screen, from, MOVES);
        assertEquals(frames.toString(), "05 AF 27 01 00 01", frames.get(frames.size() - 1));
        screen.click(R.c.ax);
        TestSupport.run(600);
    }

    /** The dock's moves since from, once the first has come and the rest have settled. */
    private static List<String> framesAfter(DockScreen screen, int from, int[] moves) throws InterruptedException {
        // Waits up to 100 rounds of 50 ms for the first move, then 300 ms more; an empty list
        // comes back if none arrived.
        for (int i = 0; i < 100 && screen.framesSince(from, moves).isEmpty(); i++) {
            TestSupport.run(50);
        }
        TestSupport.run(300);
        return screen.framesSince(from, moves);
    }

    @Test
    public void withoutHardwareFacesTheSoftwareDetectorIsOfferedAndFollowsTheFace() throws Exception {
        // The native libraries are loaded before the screen is built.
        FilterManager.getInstance().loadNativeLibs();
        DockScreen screen = new DockScreen("Genie-Dock", "Genie_Ading", true, true, true, astronaut());
        Main main = screen.main;
        // The square photo is seen at its own shape.
        main.cameraView.setAspectRatio("1:1");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.dock_face_mode_message), shadowOf(prompt).getMessage().toString());
        // Accepting the prompt turns software face mode on.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.run(100);
        assertTrue(CameraView.isSoftwareFaceMode(main));
        assertTrue(main.trackingButton.isSelected());
        assertEquals(View.VISIBLE, main.faceSurfaceView.getVisibility());
        // The detector finds the face on the frames; when the face leaves, the hint shows until
        // it is back.
        TestSupport.run(1000);
        assertFalse(main.faceHintDialog.isShowing());
        Bitmap face = astronaut();
        // Size 0 draws no square, so this is the plain textured picture at the photo's size, with
        // no face.
        StandInCamera.setPicture(DockScreen.picture(face.getWidth(), face.getHeight(), 0, 0, 0));
        waitForHint(main, true);
        StandInCamera.setPicture(face);
        waitForHint(main, false);
    }

    private static void waitForHint(Main main, boolean shown) throws InterruptedException {
        // Waits up to 50 rounds of 100 ms.
        for (int i = 0; i < 50 && main.faceHintDialog.isShowing() != shown; i++) {
            TestSupport.run(100);
        }
        assertEquals(shown, main.faceHintDialog.isShowing());
    }

    @Test
    public void manualObjectAndHandModes() throws Exception {
        Properties gw = AppConfig.getInstance().getSection("Gw");
        gw.setProperty("isBetaOptionOpen", "true");
        try {
            DockScreen screen = new DockScreen();
            Main main = screen.main;
            // Manual: the pad turns the dock; during a tracking mode the tip says how to leave.
            screen.click(R.c.an);
            screen.click(R.c.bc);
            assertTrue(main.manualButton.isSelected());
            assertEquals(700, main.currentMode);
            int from = screen.dock.commands.size();
            screen.click(R.id.dock_manual_right);
            screen.click(R.id.dock_manual_stop);
            // Only codes 0x11, 0x22 and 0x24 are kept; right and then stop give exactly these two
            // frames, in order.
            assertEquals(java.util.List.of("05 AF 24 00 02 02", "05 AF 11 00 00 00"), screen.framesSince(from, 0x11, 0x22, 0x24));
            assertEquals(tip(main, R.string.Manual_Mode, R.string.Exit_manual_mode_by_taking_picture), DockScreen.latestDialog());
            screen.click(R.c.bc);
            assertFalse(main.manualButton.isSelected());

            // Object: the tracker runs on the preview until it is turned off.
            screen.click(R.c.aP);
            assertTrue(main.objectButton.isSelected());
            assertEquals(View.VISIBLE, main.findViewById(R.id.dock_object_view).getVisibility());
            assertTrue(main.trackingSession.isTracking());
            screen.click(R.c.aP);
            // A second click leaves the tracker running; only the normal mode ends the session and
            // sets it to null.
            assertTrue(main.trackingSession.isTracking());
            screen.click(R.id.dock_mode_normal);
            assertEquals(null, main.trackingSession);
            assertEquals(View.GONE, main.findViewById(R.id.dock_object_view).getVisibility());

            // Hand (the beta option): the detector finds the square and a countdown picture follows.
            Preferences.setCountDownSecFace(main, 2);
            int before = DockScreen.files("fiebot_", ".jpg").size();
            screen.click(R.c.T);
            assertTrue(DetectionManager.getInstance().isRunning());
            assertEquals(View.VISIBLE, main.findViewById(R.id.dock_gesture_view).getVisibility());
            // 4500 ms covers the 2-second countdown plus the detection.
            TestSupport.run(4500);
            assertEquals(before + 1, DockScreen.files("fiebot_", ".jpg").size());
            // Another toolbar button stops it.
            screen.click(R.c.aB);
            assertFalse(DetectionManager.getInstance().isRunning());
            // (The detector is one for the process: its five seconds between countdowns end here.)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        } finally {
            gw.setProperty("isBetaOptionOpen", "false");
        }
    }

    /** A photo with a face (scikit-image's astronaut, cropped), 160x160. */
    private static Bitmap astronaut() throws Exception {
        try (InputStream in = DockTrackingTest.class.getResourceAsStream("/faces/astronaut.png")) {
            return android.graphics.BitmapFactory.decodeStream(in);
        }
    }

    @Test
    @Config(qualifiers = "land")
    public void onALandscapeScreenTheEditorStandsUprightAndSetsThePositionTheDockTracksTo() throws Exception {
        DockScreen screen = new DockScreen();
        Main main = screen.main;
        // Both midpoints are read before the editor opens, so the checks are relative to whatever
        // was stored.
        float upright = Preferences.getFaceTrackingMidpointHX(main);
        float sideways = Preferences.getFaceTrackingMidpointVX(main);
        screen.click(R.c.aM);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, 100, null);
        TestSupport.run(100);
        // On the landscape screen the editor's angle is 0.
        assertEquals(0, main.joystickLayout.getAngle());
        screen.click(R.id.joystick_right);
        screen.click(R.id.joystick_right);
        screen.click(R.id.joystick_confirm);
        // The dock's tracker (rotation 0) reads the upright keys.
        assertEquals(upright + 0.1f, Preferences.getFaceTrackingMidpointHX(main), 0.005f);
        assertEquals(sideways, Preferences.getFaceTrackingMidpointVX(main), 0.005f);
    }
}
