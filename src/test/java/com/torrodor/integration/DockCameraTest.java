/*
 * Exercises the Main screen's camera with the StandInCamera shadows in three tests. One takes a
 * timed photo, one records videos at normal and faster speeds, and one covers the flash, the
 * camera switch and the photo scale controls. Each test builds a DockScreen and clicks controls by
 * id. Results are read from Main's views and cameraView, and from files that DockScreen.files
 * finds by prefix and suffix, compared with counts taken before the action. Tests that set a flag
 * in AppConfig's shared Gw section put it back to false in finally. Video frame counts are read
 * back with OpenCV's VideoCapture.
 */
package com.torrodor.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnovio.loader.NativeLibLoader;
import com.galnovio.wonderfie.util.AppConfig;

import com.galnovio.wonderfie.TestSupport;
import com.torrodor.lib.Preferences;
import com.torrodor.ui.R;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.opencv.core.Mat;
import org.opencv.videoio.VideoCapture;
import org.robolectric.annotation.Config;

import standin.StandInCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInCamera.class, StandInCamera.Jpeg.class})
public class DockCameraTest {

    @Test
    public void aPhotoCountsDownIsSavedAndShownAsTheThumbnail() throws Exception {
        // Photo quality Low: the pictures are the stand-in camera's own size.
        Preferences.setPictureQuality(RuntimeEnvironment.getApplication(), 2);
        DockScreen screen = new DockScreen();
        Main main = screen.main;
        Preferences.setCountDownSecRemote(main, 2);
        // The list is obtained before the click, and the countdown texts are checked after the run
        // as the sequence "2", "1".
        List<String> shown = DockScreen.texts(main.countdownText);
        // The photo count is taken before the shot, so exactly one new file is expected.
        int before = DockScreen.files("fiebot_", ".jpg").size();
        screen.click(R.c.ao);
        assertEquals(View.VISIBLE, main.countdownText.getVisibility());
        // 3.5 s covers the two-tick countdown and the save.
        TestSupport.run(3500);
        assertEquals(List.of("2", "1"), shown);
        assertEquals(View.GONE, main.countdownText.getVisibility());
        List<File> photos = DockScreen.files("fiebot_", ".jpg");
        assertEquals(before + 1, photos.size());
        // The last file in the list is taken as the new photo.
        Bitmap photo = BitmapFactory.decodeFile(photos.get(photos.size() - 1).getPath());
        assertEquals(320, photo.getWidth());
        assertTrue(DockScreen.isSquare(photo.getPixel(150, 110)));
        assertEquals(View.VISIBLE, main.thumbnailView.getVisibility());
        assertNotNull(main.thumbnailView.getDrawable());
    }

    @Test
    public void videosRecordAtNormalSpeedOrFasterWithTheClockRunning() throws Exception {
        // OpenCV's Java bindings need this native library before frames builds a VideoCapture.
        NativeLibLoader.loadLibrary("opencv_java3");
        Properties gw = AppConfig.getInstance().getSection("Gw");
        // With this flag the video button shows its mode panel, as the first click below checks;
        // finally sets it back to false.
        gw.setProperty("isPopChooseVideoSpeed", "true");
        try {
            DockScreen screen = new DockScreen();
            Main main = screen.main;
            // Normal: the video button offers the modes; the clock runs while it records.
            List<File> before = DockScreen.files("VID_", ".mp4");
            screen.click(R.c.ax);
            assertEquals(View.VISIBLE, main.findViewById(R.id.dock_video_modes).getVisibility());
            screen.click(R.c.aX);
            assertTrue(main.cameraView.recording);
            assertEquals(View.VISIBLE, main.recordTimeText.getVisibility());
            TestSupport.run(2300);
            // After 2.3 s the clock must read 1 to 3 seconds, which allows for the time between
            // the start and the run; the assert message is the text itself.
            assertTrue(main.recordTimeText.getText().toString(), main.recordTimeText.getText().toString().matches("00:00:0[1-3]"));
            File normal = stop(screen, before);
            assertEquals(View.GONE, main.recordTimeText.getVisibility());
            assertTrue(DockScreen.isSquare(((BitmapDrawable) main.thumbnailView.getDrawable()).getBitmap().getPixel(150, 110)));

            // Fast: the speed is picked in the chooser; one frame of every five is kept.
            before = DockScreen.files("VID_", ".mp4");
            screen.click(R.c.ax);
            screen.click(R.c.aV);
            // There are four options; the one at index 2 reads "5x", and picking it sets
            // recordSpeedFactor to 5.
            ViewGroup options = (ViewGroup) main.findViewById(R.id.choice_panel_options);
            assertEquals(4, options.getChildCount());
            assertEquals("5x", ((TextView) options.getChildAt(2)).getText().toString());
            options.getChildAt(2).performClick();
            TestSupport.run(100);
            assertTrue(main.cameraView.recording);
            assertEquals(5, main.recordSpeedFactor);
            TestSupport.run(2300);
            File fast = stop(screen, before);
            int normalFrames = frames(normal);
            int fastFrames = frames(fast);
            // The normal video must have at least 20 frames, and the fast one fewer than a third
            // of that but at least 2. For example, 30 normal frames allow 2 to 9 fast ones.
            assertTrue(normalFrames + " " + fastFrames, normalFrames >= 20 && fastFrames * 3 < normalFrames && fastFrames >= 2);

            // The third mode needs a gimbal; on this dock it records a normal video.
            before = DockScreen.files("VID_", ".mp4");
            screen.click(R.c.ax);
            screen.click(R.c.aW);
            assertTrue(main.cameraView.recording);
            // A factor of 1 is the same as normal recording.
            assertEquals(1, main.recordSpeedFactor);
            stop(screen, before);
        } finally {
            gw.setProperty("isPopChooseVideoSpeed", "false");
        }
    }

    /** Stops the recording with the video button; the video that was not there before. */
    private static File stop(DockScreen screen, List<File> before) throws Exception {
        screen.click(R.c.ax);
        TestSupport.run(600);
        assertFalse(screen.main.cameraView.recording);
        List<File> after = DockScreen.files("VID_", ".mp4");
        after.removeAll(before);
        assertEquals(1, after.size());
        return after.get(0);
    }

    // Counts the frames VideoCapture reads until read returns false, asserting that each is 320
    // columns wide; a file that cannot be opened reads no frame and counts 0.
    private static int frames(File video) {
        VideoCapture capture = new VideoCapture(video.getPath());
        int frames = 0;
        // One Mat is reused for every read.
        for (Mat frame = new Mat(); capture.read(frame); frames++) {
            assertEquals(320, frame.cols());
        }
        capture.release();
        return frames;
    }

    @Test
    public void flashCameraSwitchAndPhotoScale() throws Exception {
        Properties gw = AppConfig.getInstance().getSection("Gw");
        // This flag is needed for the photo scale toggle R.c.aL used below; finally sets it back
        // to false.
        gw.setProperty("isEnablePhotoScale", "true");
        try {
            DockScreen screen = new DockScreen();
            Main main = screen.main;
            // The flash choices open in the overlay panel; "on" goes to the camera.
            screen.click(R.c.aB);
            // The overlay panel's tag names which set of choices it is showing.
            assertEquals("FlashLight", main.overlayPanel.getTag());
            assertEquals(View.VISIBLE, main.overlayPanel.getVisibility());
            screen.click(R.id.dock_flash_on);
            // The flash mode is read back from the camera's Parameters, not from the button.
            assertEquals(Camera.Parameters.FLASH_MODE_ON, main.cameraView.getCamera().getParameters().getFlashMode());
            assertTrue(main.flashButton.isSelected());
            assertEquals(View.GONE, main.overlayPanel.getVisibility());

            // The front camera has no flash: the button is off, and an open flash panel closes.
            screen.click(R.c.aB);
            screen.click(R.c.aZ);
            assertEquals(1, main.cameraView.getCameraId());
            assertFalse(main.flashButton.isEnabled());
            assertEquals(0.5f, main.flashButton.getAlpha(), 0.01f);
            assertEquals(View.GONE, main.overlayPanel.getVisibility());
            screen.click(R.c.aZ);
            assertEquals(0, main.cameraView.getCameraId());
            assertTrue(main.flashButton.isEnabled());

            // The photo scale toggle: 16:9 while on, told for a moment on the info view.
            screen.click(R.c.aL);
            assertTrue(main.toggleButton.isSelected());
            assertEquals("16:9", main.cameraView.getAspectRatio());
            assertEquals(View.VISIBLE, main.infoView.getVisibility());
            assertEquals("16:9", ((TextView) main.infoView).getText().toString());
            // The 16:9 notice is shown only for a moment, so this waits until the info view is
            // gone before the toggle is turned off.
            com.galnovio.wonderfie.member.Members.waitFor("the info view hidden",
                    () -> main.infoView.getVisibility() == View.GONE);
            screen.click(R.c.aL);
            // With the toggle off again, the aspect ratio is back to 4:3.
            assertEquals("4:3", main.cameraView.getAspectRatio());
        } finally {
            gw.setProperty("isEnablePhotoScale", "false");
        }
    }
}
