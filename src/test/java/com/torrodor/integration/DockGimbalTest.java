/*
 * Exercises the dock screen's panorama and gimbal points mode by clicking views of Main and
 * running its queued work with TestSupport.run. addPoints sets screen.dock.pan and tilt before
 * each photo-button press, so each point takes that position. Frame checks read the dock's
 * commands from an index taken just before the action. awaitSweep waits until the points mode
 * ends, and then the recording, the dock's final position and the saved video are checked.
 */
package com.torrodor.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.wonderfie.TestSupport;
import com.torrodor.lib.Preferences;
import com.torrodor.ui.R;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInCamera;

/**
 * The camera and its JPEG output are replaced by these shadow classes, so photos and video frames
 * come from the picture DockScreen installs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInCamera.class, StandInCamera.Jpeg.class})
public class DockGimbalTest {

    // The screen is a connected dock with no remote and Bluetooth on, for product Gimbal. It looks
    // at a 320x240 picture with a 60-pixel square at (120, 80), and the quality is stored before
    // the screen is built.
    private static DockScreen gimbal() throws Exception {
        // Photo quality Low: the pictures are the stand-in camera's own size.
        Preferences.setPictureQuality(RuntimeEnvironment.getApplication(), 2);
        return new DockScreen("Gimbal-Dock", "Gimbal", false, true, true, DockScreen.picture(320, 240, 120, 80, 60));
    }

    /** The points mode: the gimbal is turned to each position and the photo button adds a point. */
    private static void addPoints(DockScreen screen, int[][] positions) throws Exception {
        screen.click(R.c.ax);
        screen.click(R.c.aW);
        assertEquals("MovePoints", screen.main.overlayPanel.getTag());
        for (int[] p : positions) {
            // The position is set before the press, so the new point records it; the tests later
            // read it back from main.movePoints.
            screen.dock.pan = p[0];
            screen.dock.tilt = p[1];
            screen.main.findViewById(R.c.ao).performClick();
            // The capture button is disabled while the point is being taken and must be enabled
            // again within 300 ms of queued work.
            assertFalse(screen.main.captureButton.isEnabled());
            TestSupport.run(300);
            assertTrue(screen.main.captureButton.isEnabled());
        }
    }

    /** Waits for the sweep to end (the points mode closes). */
    private static void awaitSweep(Main main) throws InterruptedException {
        // picBotMode stays 3 while the sweep runs. The wait is capped at 120 rounds of 100 ms,
        // about 12 s, and the 600 ms after it lets the work that follows the sweep's end run
        // before the asserts.
        for (int i = 0; i < 120 && main.picBotMode == 3; i++) {
            TestSupport.run(100);
        }
        TestSupport.run(600);
    }

    @Test
    public void aPanoramaIsInterruptedWithATipAndTheSweepVisitsThePoints() throws Exception {
        DockScreen screen = gimbal();
        Main main = screen.main;
        // A panorama: a picture, a step of the dock, ... until something else is pressed.
        int from = screen.dock.commands.size();
        screen.click(R.c.U);
        assertTrue(main.panoramaController.isRunning());
        TestSupport.run(1300);
        screen.click(R.c.aB);
        assertFalse(main.panoramaController.isRunning());
        TestSupport.run(100);
        assertEquals(main.getString(R.string.Stop) + "|" + main.getString(R.string.Interrupt_Panorama), DockScreen.latestDialog());
        // Only frames whose third byte is 0x11 or 0x27 are kept. The first must be a 0x27 frame
        // and the last a 0x11 frame with zero arguments.
        List<String> moves = screen.framesSince(from, 0x11, 0x27);
        assertEquals("05 AF 27 01 00 01", moves.get(0));
        assertEquals("05 AF 11 00 00 00", moves.get(moves.size() - 1));
        screen.click(R.c.aB);

        // The sweep: the gimbal goes to the first point, then turns to the second while the video
        // records, and the points mode ends there.
        addPoints(screen, new int[][] {{30, 10}, {120, 40}});
        assertEquals(2, main.movePoints.size());
        assertEquals(30, main.movePoints.get(0).pan);
        assertEquals(40, main.movePoints.get(1).tilt);
        screen.dock.pan = 200;
        screen.dock.tilt = 0;
        from = screen.dock.commands.size();
        List<File> before = DockScreen.files("VID_", ".mp4");
        screen.click(R.id.dock_points_next);
        View popup = main.popupWindow.getContentView();
        ((ListView) popup.findViewById(R.id.dock_duration_list)).performItemClick(null, 0, 0);
        popup.findViewById(R.id.dock_fast_start).performClick();
        TestSupport.run(400);
        // To the first point (absolute, once both axes report done), then 90 and 30 degrees on.
        assertEquals(List.of("05 AF 63 00 1E 00", "05 AF 64 00 0A 00", "05 AF 65 5A 05 00", "05 AF 67 1E 05 00"),
                screen.framesSince(from, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68));
        assertTrue(main.cameraView.recording);
        awaitSweep(main);
        assertFalse(main.cameraView.recording);
        assertEquals(120, screen.dock.pan);
        assertEquals(40, screen.dock.tilt);
        List<File> after = DockScreen.files("VID_", ".mp4");
        // Removing the files listed before the sweep leaves only the videos it wrote, which must
        // be exactly one.
        after.removeAll(before);
        assertEquals(1, after.size());
        assertEquals(View.GONE, main.overlayPanel.getVisibility());
    }

    @Test
    public void theMovePointVideoTakesAFramePerPointAndItsSpeedAndDuration() throws Exception {
        DockScreen screen = gimbal();
        Main main = screen.main;
        addPoints(screen, new int[][] {{0, 0}, {60, 0}, {90, 20}});
        // One preview frame per point, shown on the panel.
        assertEquals("3 points", ((TextView) main.findViewById(R.id.dock_points_count)).getText().toString());
        for (Main.MovePoint point : main.movePoints) {
            // At Low quality each preview is 320 wide, the scene's width. Pixel (150, 110) lies
            // inside the square, which covers x 120 to 179 and y 80 to 139.
            Bitmap frame = BitmapFactory.decodeFile(point.imagePath);
            assertEquals(320, frame.getWidth());
            assertTrue(DockScreen.isSquare(frame.getPixel(150, 110)));
        }

        // The popup lists the speeds and the durations; a pick shows what the video will be.
        screen.click(R.id.dock_points_next);
        View popup = main.popupWindow.getContentView();
        ListView speeds = (ListView) popup.findViewById(R.id.dock_speed_list);
        ListView durations = (ListView) popup.findViewById(R.id.dock_duration_list);
        assertEquals(5, speeds.getAdapter().getCount());
        assertEquals(6, durations.getAdapter().getCount());
        TextView summary = (TextView) popup.findViewById(R.id.dock_fast_summary);
        assertEquals("60x for 300 s", summary.getText().toString());
        speeds.performItemClick(null, 3, 3);
        durations.performItemClick(null, 0, 0);
        // Speed item 3 with duration item 0 reads 120x for 5 s.
        assertEquals("120x for 5 s", summary.getText().toString());
        // Back keeps the points; Next again, and start.
        popup.findViewById(R.id.dock_fast_back).performClick();
        TestSupport.run(100);
        assertFalse(main.popupWindow.isShowing());
        assertEquals(3, main.movePoints.size());
        assertEquals("MovePoints", main.overlayPanel.getTag());
        screen.click(R.id.dock_points_next);
        popup = main.popupWindow.getContentView();
        ((ListView) popup.findViewById(R.id.dock_speed_list)).performItemClick(null, 0, 0);
        ((ListView) popup.findViewById(R.id.dock_duration_list)).performItemClick(null, 0, 0);
        popup.findViewById(R.id.dock_fast_start).performClick();
        TestSupport.run(400);
        assertTrue(main.cameraView.recording);
        // Speed item 0 gives a record speed factor of 15.
        assertEquals(15, main.recordSpeedFactor);
        awaitSweep(main);
        assertFalse(main.cameraView.recording);
        // Pan 90 is the last point's pan, so the sweep went through all three points.
        assertEquals(90, screen.dock.pan);
        assertNotNull(main.thumbnailView.getDrawable());
    }
}
