/*
 * Runs the stick camera screen through one long session: a photo, timer and flash cycling,
 * switching cameras, photo and video modes by buttons and swipes, a short recording and opening
 * the album. New files are found by comparing each folder listing with one taken before the
 * action. The screen is kept in a field so it is closed after the test even if an assertion fails.
 */
package com.torrodor.stick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TextView;

import com.galnovio.wonderfie.photo.gui.PhotoActivity;
import com.galnovio.wonderfie.util.FileUtils;
import com.torrodor.camera.CameraScreen;
import com.torrodor.lib.Preferences;
import com.torrodor.ui.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.videoio.VideoCapture;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInCamera.class, StandInCamera.Jpeg.class})
public class StickCameraTest {
    private StickScreen screen;

    @After
    public void closeScreen() {
        // The screen is null only when its constructor failed, so there is nothing to close.
        if (screen != null) {
            screen.close();
        }
    }


    private static List<File> newFiles(File dir, List<File> before, String prefix) {
        List<File> files = new ArrayList<>();
        for (File f : dir.listFiles()) {
            // Keeps only files missing from the earlier listing whose names start with the prefix,
            // leaving out .wav files.
            if (!before.contains(f) && f.getName().startsWith(prefix) && !f.getName().endsWith(".wav")) {
                files.add(f);
            }
        }
        return files;
    }

    private static String text(Main main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void photoVideoTimerFlashCameraModesAndGallery() throws Exception {
        // Photo quality Low: the pictures are the stand-in camera's own size.
        Preferences.setPictureQuality(RuntimeEnvironment.getApplication(), 2);
        screen = new StickScreen(CameraScreen.picture(320, 240, 100, 60, 80));
        Main main = screen.main;
        File photos = new File(FileUtils.getCameraPhotoDir());

        // A photo: saved as fiebot_*.jpg in the camera folder, and the thumbnail shows it.
        List<File> before0 = Arrays.asList(photos.listFiles());
        screen.click(R.id.shutterButton);
        // Polls up to 5 s for both the new file and the thumbnail rather than checking right after
        // the click.
        assertTrue(StickScreen.waitFor(() -> newFiles(photos, before0, "fiebot_").size() == 1
                && main.galleryButton.getDrawable() != null, 5000));
        List<File> shot = newFiles(photos, before0, "fiebot_");
        Bitmap photo = BitmapFactory.decodeFile(shot.get(0).getPath());
        // The point at 140, 100 must pass isSquare with true and the point at 20, 20 with false,
        // matching the generated picture.
        assertTrue(CameraScreen.isSquare(photo.getPixel(140, 100), true));
        assertTrue(CameraScreen.isSquare(photo.getPixel(20, 20), false));
        assertNotNull(((BitmapDrawable) main.galleryButton.getDrawable()).getBitmap());

        // The timer goes round the configured seconds and is kept; the flash goes off, auto, on.
        for (int seconds : new int[] {3, 5, 10, 0}) {
            screen.click(R.id.timer_button);
            assertEquals(seconds, main.timerSeconds);
            assertEquals(seconds, Preferences.getTimerSecNew(main, -1));
        }
        assertEquals(main.getString(R.string.stick_timer_off), text(main, R.id.timer_button));
        String[] flash = {main.getString(R.string.stick_flash_auto), main.getString(R.string.stick_flash_on),
                main.getString(R.string.stick_flash_off)};
        for (int i = 0; i < 3; i++) {
            screen.click(R.id.flash_button);
            // The clicks give modes 1, 2 and 0, paired with the auto, on and off labels. The
            // button's background level follows the mode number.
            assertEquals((i + 1) % 3, main.cameraView.getFlashMode());
            assertEquals((i + 1) % 3, main.flashButton.getBackground().getLevel());
            assertEquals(flash[i], text(main, R.id.flash_button));
        }

        // The camera switches to the front (no flash there) and back.
        screen.click(R.id.switchCameraButton);
        // Facing 1 is the front camera, where the flash button is disabled; facing 0 returns to
        // the back camera.
        assertEquals(1, main.cameraView.getCameraFacing());
        assertFalse(main.flashButton.isEnabled());
        screen.click(R.id.switch_camera_button);
        assertEquals(0, main.cameraView.getCameraFacing());
        assertTrue(main.flashButton.isEnabled());

        // Photo and video by the buttons and by swipes.
        screen.click(R.id.videoModeButton);
        // modeIndex 2 is video and 1 is photo.
        assertEquals(2, main.modeIndex);
        screen.click(R.id.photoModeButton);
        assertEquals(1, main.modeIndex);
        View touch = main.findViewById(R.id.stick_touch_layer);
        // Down to video, up to photo.
        StickScreen.swipe(touch, 200);
        assertEquals(2, main.modeIndex);
        assertTrue(main.findViewById(R.id.videoModeButton).isSelected());
        StickScreen.swipe(touch, -200);
        assertEquals(1, main.modeIndex);

        // A video: the shutter in video mode starts and stops it; an MP4 of the preview is saved.
        File videos = new File(FileUtils.getCameraVideoDir());
        List<File> before = Arrays.asList(videos.listFiles());
        screen.click(R.id.videoModeButton);
        screen.click(R.id.shutterButton);
        assertTrue(main.cameraView.recording);
        assertEquals(View.VISIBLE, main.findViewById(R.id.stick_record_time).getVisibility());
        assertTrue(StickScreen.waitFor(() -> !"00:00".equals(text(main, R.id.stick_record_time)), 5000));
        // The time must read between 00:01 and 00:09, so recording has run for at least a second.
        assertTrue(text(main, R.id.stick_record_time).matches("00:0[1-9]"));
        // Clearing the thumbnail first means the later wait proves the video set a new one.
        main.galleryButton.setImageDrawable(null);
        screen.click(R.id.shutterButton);
        assertFalse(main.cameraView.recording);
        List<File> video = newFiles(videos, before, "VID_");
        assertEquals(1, video.size());
        VideoCapture capture = new VideoCapture(video.get(0).getPath());
        Mat frame = new Mat();
        assertTrue(capture.read(frame));
        // The video keeps the camera's 320 px width.
        assertEquals(320, frame.cols());
        capture.release();
        assertTrue(StickScreen.waitFor(() -> main.galleryButton.getDrawable() != null, 5000));

        // The gallery button opens the album.
        screen.click(R.id.gallery_button);
        // Robolectric only records the launch, so the started intent is checked for the album
        // page.
        Intent album = shadowOf(main).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), album.getComponent().getClassName());
    }
}
