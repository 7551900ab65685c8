/*
 * Records the camera preview to an MP4 and checks the result. A camera screen is given a generated
 * picture, and a recorder is wired to its view with the live profile and an output file. It runs
 * briefly and is stopped, and completion must be the only listener event. Every frame read back
 * with OpenCV must be 640x480 with the expected pixels. The first frame, written separately as a
 * JPEG in the DCIM folder, must show the same picture.
 */
package com.torrodor.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnovio.loader.NativeLibLoader;
import com.galnovio.media.record.MediaEncoder;
import com.galnovio.media.record.MediaProfile;
import com.torrodor.camera.CameraScreen;
import com.torrodor.lib.Preferences;
import com.torrodor.util.DcimLocation;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
public class VideoRecorderTest {

    @Test
    public void recordsThePreviewFramesAndSavesTheFirstOne() throws Exception {
        NativeLibLoader.loadLibrary("opencv_java3");
        StandInCamera.install(CameraScreen.picture(640, 480, 300, 160, 120));
        // Video quality Highest: the preview is the live profile's 640x480.
        Preferences.setVideoQuality(RuntimeEnvironment.getApplication(), -1);
        CameraScreen screen = new CameraScreen();
        screen.cameraView.startPreview();
        // The DCIM folder is created up front because the first frame is saved there.
        new File(DcimLocation.dcimPath).mkdirs();
        File video = new File(Files.createTempDirectory("video").toFile(), "clip.mp4");
        // Synchronized because the listener may be called from the encoder's own thread.
        List<String> events = Collections.synchronizedList(new ArrayList<String>());

        VideoRecorder recorder = new VideoRecorder(screen.activity);
        recorder.setOnRecordListener(new MediaEncoder.OnRecordListener() {
            public void onAbnormal(MediaEncoder.AbnormalCode code) { events.add("abnormal " + code); }
            public void onCancel() { events.add("cancel"); }
            public void onComplete() { events.add("complete"); }
            public void onError(MediaEncoder.ErrorCode code, String msg) { events.add("error " + code); }
        });
        recorder.setCameraView(screen.cameraView);
        recorder.setProfile(MediaProfile.getLiveMediaProfile(screen.activity));
        recorder.setOutputPath(video.getPath());
        recorder.startRecording(0);
        // Idling the looper 600 ms and then sleeping 300 ms lets frames reach the encoder before
        // it is stopped.
        CameraScreen.idle(600);
        Thread.sleep(300);
        recorder.stopRecording();
        // Exactly one complete event, with no abnormal, cancel or error entries.
        assertEquals(Collections.singletonList("complete"), events);

        VideoCapture capture = new VideoCapture(video.getPath());
        int frames = 0;
        // Reads until capture.read returns false, counting the frames as it goes.
        for (Mat frame = new Mat(); capture.read(frame); frames++) {
            assertEquals(640, frame.cols());
            assertEquals(480, frame.rows());
            // Mat.get takes row then column, so (220, 360) is the same point as getPixel(360, 220)
            // below. OpenCV pixels are in BGR order, hence the reversed channels passed to
            // Color.rgb.
            double[] bgr = frame.get(220, 360);
            assertTrue(CameraScreen.isSquare(android.graphics.Color.rgb((int) bgr[2], (int) bgr[1], (int) bgr[0]), true));
            bgr = frame.get(40, 40);
            assertTrue(CameraScreen.isSquare(android.graphics.Color.rgb((int) bgr[2], (int) bgr[1], (int) bgr[0]), false));
        }
        capture.release();
        assertTrue("frames " + frames, frames >= 5);

        File first = new File(VideoRecorder.firstFramePath);
        assertEquals(new File(DcimLocation.dcimPath, "firstFrame.jpeg"), first);
        // The first frame is written on a thread of its own.
        for (int i = 0; i < 100 && BitmapFactory.decodeFile(first.getPath()) == null; i++) {
            Thread.sleep(50);
        }
        Bitmap jpeg = BitmapFactory.decodeFile(first.getPath());
        assertEquals(640, jpeg.getWidth());
        assertEquals(480, jpeg.getHeight());
        assertTrue(CameraScreen.isSquare(jpeg.getPixel(360, 220), true));
        assertTrue(CameraScreen.isSquare(jpeg.getPixel(40, 40), false));
        // Releases the camera so later tests start without it held.
        screen.cameraView.releaseCamera();
    }
}
