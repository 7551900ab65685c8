package com.torrodor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.SoundPool;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.torrodor.capture.ShutterController;
import com.torrodor.lib.Preferences;
import com.torrodor.ui.R;
import com.torrodor.util.SoundPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSoundPool;

import standin.StandInCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInCamera.class, StandInCamera.Jpeg.class})
public class CameraViewTest {

    @Test
    public void previewFramesArriveAndEachCountdownTakesOnePictureForTheGallery() throws Exception {
        // A 320x240 picture with an 80 px square at (100, 60), so the square covers x 100 to 179
        // and y 60 to 139.
        StandInCamera.install(CameraScreen.picture(320, 240, 100, 60, 80));
        // Photo and video quality Low: the pictures and the preview are the stand-in camera's own size.
        Preferences.setPictureQuality(RuntimeEnvironment.getApplication(), 2);
        Preferences.setVideoQuality(RuntimeEnvironment.getApplication(), 2);
        CameraScreen screen = new CameraScreen();
        List<byte[]> frames = Collections.synchronizedList(new ArrayList<byte[]>());
        screen.cameraView.setPreviewFrameListener((data, camera) -> frames.add(data));
        screen.cameraView.startPreview();
        CameraScreen.idle(200);
        assertTrue(frames.size() >= 3);
        byte[] frame = frames.get(0);
        // NV21 is a full-size luma plane followed by a half-size chroma plane: 320*240*3/2 =
        // 115200 bytes.
        assertEquals(320 * 240 * 3 / 2, frame.length);
        // NV21 luma: dark in the purple square, light on the beige.
        assertTrue((frame[100 * 320 + 140] & 0xff) < 110);
        assertTrue((frame[20 * 320 + 20] & 0xff) > 160);

        SoundPlayer sounds = new SoundPlayer(screen.activity);
        // The beep is loaded under sound id 2.
        sounds.loadSound(2, R.raw.shutter_beep);
        // The SoundPool field is private, so it is read by reflection to reach its shadow and
        // count plays.
        Field pool = SoundPlayer.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        ShadowSoundPool played = shadowOf((SoundPool) pool.get(sounds));
        List<String> shown = new ArrayList<>();
        screen.countdown.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Cleared text is ignored, so only the numbers shown are recorded.
                if (s.length() > 0) {
                    shown.add(s.toString());
                }
            }
        });
        ShutterController shutter = new ShutterController(screen.activity, sounds, screen.cameraView);
        for (int seconds : new int[] {2, 3, 5}) {
            Preferences.setCountDownSecFace(screen.activity, seconds);
            // Playbacks and shown numbers are reset for each round, and the folder listing is
            // taken before the countdown starts.
            played.clearPlayed();
            shown.clear();
            List<File> before = Arrays.asList(CameraScreen.photos());
            new CountdownOverlay(screen.activity, screen.countdown, shutter, screen.cameraView).show();
            // For 2 seconds this waits 1000 + 2000 + 800 = 3800 ms, longer than the countdown
            // itself.
            CameraScreen.idle(1000 + seconds * 1000 + 800);

            // The seconds counted down with a shutter beep each, then one picture, and the
            // countdown is gone.
            assertEquals(countdown(seconds), shown);
            assertEquals(seconds, played.getResourcePlaybacks(R.raw.shutter_beep).size());
            assertEquals(View.GONE, screen.countdown.getVisibility());
            List<File> after = new ArrayList<>(Arrays.asList(CameraScreen.photos()));
            // Removing the earlier files leaves only this round's photo.
            after.removeAll(before);
            assertEquals(1, after.size());
            String path = after.get(0).getPath();
            assertEquals(path, screen.cameraView.getLastPicturePath());
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
            Bitmap photo = BitmapFactory.decodeFile(path);
            assertEquals(320, photo.getWidth());
            assertEquals(240, photo.getHeight());
            assertTrue(CameraScreen.isSquare(photo.getPixel(140, 100), true));
            assertTrue(CameraScreen.isSquare(photo.getPixel(20, 20), false));
        }
        screen.cameraView.releaseCamera();
    }

    /** "n", ..., "1" */
    private static List<String> countdown(int seconds) {
        List<String> numbers = new ArrayList<>();
        // Counts down from seconds to 1; zero or less gives an empty list.
        for (int n = seconds; n > 0; n--) {
            numbers.add(String.valueOf(n));
        }
        return numbers;
    }
}
