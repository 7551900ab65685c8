/*
 * Checks how the screen reacts to command frames the stick sends. One command writes a device
 * report; the others are the stick's buttons for shutter, recording, zoom, face tracking and
 * camera switch. Each press goes through StickScreen.command, which copies a template to six
 * bytes, sets byte 3, hands the frame to the app and lets it run for 60 ms. New photos and videos
 * are found by listing the camera photo folder before a press and comparing the listing
 * afterwards.
 */
package com.torrodor.stick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.util.FileUtils;
import com.torrodor.ble.IspCommands;
import com.torrodor.camera.CameraScreen;
import com.torrodor.device2.DeviceInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInCamera.class, StandInCamera.Jpeg.class})
public class StickRemoteTest {
    private StickScreen screen;

    @After
    public void closeScreen() {
        if (screen != null) {
            screen.close();
        }
    }


    // Matching uses File equality on paths, so a file rewritten under a name already in before is
    // not counted as added.
    private static List<File> added(List<File> before, String suffix) {
        List<File> files = new ArrayList<>();
        for (File f : new File(FileUtils.getCameraPhotoDir()).listFiles()) {
            if (!before.contains(f) && f.getName().endsWith(suffix)) {
                files.add(f);
            }
        }
        return files;
    }

    // Arrays.asList wraps the listed array in a fixed-size list; it is used only as the snapshot
    // taken before an action.
    private static List<File> files() {
        return Arrays.asList(new File(FileUtils.getCameraPhotoDir()).listFiles());
    }

    @Test
    public void theDeviceReportHoldsThePhoneAndThenTheSticksFirmware() throws Exception {
        screen = new StickScreen(CameraScreen.picture(320, 240, 100, 60, 80));
        // Byte 3 is set to 0x11, which is expected back as the FID_Dock:11 line at the end of the
        // report.
        screen.command(IspCommands.cmd7, 0x11);
        // deviceFilePath is a private static field, so it is read by reflection, and get(null)
        // works because no instance is needed.
        Field path = DeviceInfo.class.getDeclaredField("deviceFilePath");
        path.setAccessible(true);
        String report = new String(Files.readAllBytes(Paths.get((String) path.get(null))), StandardCharsets.UTF_8);
        // The whole report is the assertion message, so a failure prints the file's contents.
        assertTrue(report, report.startsWith("Brand:") && report.endsWith("FID_Dock:11\nD_Ver:0\n"));
    }

    @Test
    public void theSticksButtonsShootRecordZoomTrackAndSwitch() throws Exception {
        screen = new StickScreen(CameraScreen.picture(320, 240, 100, 60, 80));
        Main main = screen.main;

        // Shutter (804): a picture at once.
        List<File> before = files();
        screen.command(IspCommands.cmd83, 0);
        List<File> photos = before;
        assertTrue(StickScreen.waitFor(() -> added(photos, ".jpg").size() == 1, 5000));

        // Record (805): starts; pressed again within 2 s it goes on; the shutter then grabs a frame;
        // after 2 s the record button stops it.
        List<File> videos = files();
        screen.command(IspCommands.cmd84, 0);
        // Taken right after the first record press. The later run of 2200 minus the elapsed time
        // puts the stop press about 2.2 s after the start; for example, with 300 ms already
        // elapsed the run lasts 1900 ms.
        long started = System.currentTimeMillis();
        assertTrue(main.cameraView.recording);
        screen.command(IspCommands.cmd84, 0);
        assertTrue(main.cameraView.recording);
        List<File> beforeFrame = files();
        screen.command(IspCommands.cmd83, 0);
        assertTrue(StickScreen.waitFor(() -> added(beforeFrame, ".jpg").size() == 1, 5000));
        List<File> frame = added(beforeFrame, ".jpg");
        assertEquals(1, frame.size());
        Bitmap grabbed = BitmapFactory.decodeFile(frame.get(0).getPath());
        // The saved frame keeps the scene picture's width of 320, and the pixel at (140, 100) must
        // pass CameraScreen.isSquare, so the frame shows the scene the camera was given.
        assertEquals(320, grabbed.getWidth());
        assertTrue(CameraScreen.isSquare(grabbed.getPixel(140, 100), true));
        TestSupport.run(2200 - (System.currentTimeMillis() - started));
        screen.command(IspCommands.cmd84, 0);
        assertFalse(main.cameraView.recording);
        // Only one .mp4 is new since before the first press, so the second press inside the window
        // did not start another recording.
        assertEquals(1, added(videos, ".mp4").size());

        // Zoom in and out (806, 808) by clicks; held (807, 809) until released (810).
        screen.command(IspCommands.cmd86, 0);
        // One cmd86 click gives zoom 5 and one cmd85 click brings it back to 0, so a click moves
        // five steps here.
        assertEquals(5, main.cameraView.getZoom());
        screen.command(IspCommands.cmd85, 0);
        assertEquals(0, main.cameraView.getZoom());
        screen.command(IspCommands.cmd90, 0);
        TestSupport.run(300);
        screen.command(IspCommands.cmd91, 0);
        // Holding for 300 ms must reach at least 3. The value read at release must then stay the
        // same over a further 200 ms, which shows that the release stopped the zoom.
        int held = main.cameraView.getZoom();
        assertTrue("zoom " + held, held >= 3);
        TestSupport.run(200);
        assertEquals(held, main.cameraView.getZoom());
        screen.command(IspCommands.cmd89, 0);
        TestSupport.run(200);
        screen.command(IspCommands.cmd91, 0);
        assertTrue(main.cameraView.getZoom() < held);

        // Face tracking (812), in photo mode (805 turned to video): on with the face button, then off.
        screen.click(com.torrodor.ui.R.id.photoModeButton);
        screen.command(IspCommands.cmd95, 0);
        assertTrue(StickScreen.waitFor(main::isTracking, 3000));
        assertTrue(main.faceButton.isSelected());
        // The same frame a second time turns tracking off, and this is checked at once, without
        // waiting.
        screen.command(IspCommands.cmd95, 0);
        assertFalse(main.isTracking());
        assertFalse(main.faceButton.isSelected());

        // Mode (813): the other camera, but not while recording.
        screen.command(IspCommands.cmd95, 1);
        assertEquals(1, main.cameraView.getCameraFacing());
        screen.command(IspCommands.cmd84, 0);
        screen.command(IspCommands.cmd95, 1);
        assertEquals(1, main.cameraView.getCameraFacing());
    }
}
