/*
 * Records a short clip through MediaEncoder and checks both outputs: an MP4 of the frames fed in
 * and a WAV written beside it with the PCM. Frames are drawn with OpenCV in BGR, converted to I420
 * and rearranged to NV21. The audio comes from HvAudioRecord reading a shadowed microphone in
 * which every sample is 1234, and each buffer it reports goes to encodeAudio. Every listener
 * callback is logged in events, so the test can require exactly one complete after stop and
 * exactly one cancel after cancel. The MP4 is read back with VideoCapture to check frame count,
 * size and colours.
 */
package com.galnovio.media.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.Camera;

import com.galnovio.loader.NativeLibLoader;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.videoio.VideoCapture;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class MediaEncoderTest {
    /**
     * Six BGR colours, used in turn so that frame i is colour i mod 6; frames 4 and 5 are checked
     * by colour after decoding.
     */
    private static final Scalar[] COLOURS = {new Scalar(255, 0, 0), new Scalar(0, 160, 0), new Scalar(0, 0, 255),
            new Scalar(0, 200, 200), new Scalar(200, 0, 200), new Scalar(200, 200, 0)};
    /**
     * A synchronized list, so that adds from listener callbacks and reads in the test don't race,
     * whatever thread the callbacks come on.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Loads OpenCV's Java bindings before any Mat is created.
        NativeLibLoader.loadLibrary("opencv_java3");
        // A new temporary folder for each test holds the MP4 and the WAV written next to it.
        dir = Files.createTempDirectory("video").toFile();
    }

    private MediaEncoder encoder() {
        MediaEncoder encoder = new MediaEncoder();
        encoder.setOnRecordListener(new MediaEncoder.OnRecordListener() {
            public void onAbnormal(MediaEncoder.AbnormalCode code) { events.add("abnormal " + code); }
            public void onCancel() { events.add("cancel"); }
            public void onComplete() { events.add("complete"); }
            public void onError(MediaEncoder.ErrorCode code, String msg) { events.add("error " + code + " " + msg); }
        });
        return encoder;
    }

    /** Frame i: a solid colour with a white square further right each frame, as NV21. */
    private static byte[] frame(int i, int w, int h) {
        Mat bgr = new Mat(h, w, CvType.CV_8UC3, COLOURS[i % COLOURS.length]);
        // The filled white square is 80x120: columns 40i..40i+79 and rows 100..219, so in frame 5
        // it covers columns 200..279.
        Imgproc.rectangle(bgr, new Point(40 * i, 100), new Point(40 * i + 79, 219), new Scalar(255, 255, 255), -1);
        Mat i420 = new Mat();
        // I420 holds all w*h Y bytes, then a U plane of w*h/4, then a V plane of the same size;
        // the array sizes below depend on w and h being even.
        Imgproc.cvtColor(bgr, i420, Imgproc.COLOR_BGR2YUV_I420);
        byte[] yuv = new byte[w * h * 3 / 2];
        i420.get(0, 0, yuv);
        // The copy keeps the Y plane as it is; the chroma half is overwritten by the loop.
        byte[] nv21 = Arrays.copyOf(yuv, yuv.length);
        int chroma = w * h / 4;
        // NV21 interleaves V then U for each chroma sample: V is read from the second plane at w*h
        // + chroma and U from the first at w*h; at 480x320 chroma is 38400.
        for (int k = 0; k < chroma; k++) {
            nv21[w * h + 2 * k] = yuv[w * h + chroma + k];
            nv21[w * h + 2 * k + 1] = yuv[w * h + k];
        }
        return nv21;
    }

    private static void assertColour(Scalar expected, double[] bgr) {
        for (int c = 0; c < 3; c++) {
            // Each channel may be off by up to 30, which allows for compression loss.
            assertEquals(expected.val[c], bgr[c], 30);
        }
    }

    @Test
    public void recordingWritesTheFramesAndPcmFedInAndCallsBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Camera camera = Camera.open();
        // The colour checks read up to column 400, so the width of the first profile returned for
        // these sizes must be greater than 400.
        MediaProfile profile = MediaProfile.getSupportedMediaProfiles(context,
                Arrays.asList(camera.new Size(480, 320), camera.new Size(1280, 720))).get(0);
        int w = profile.getWidth(), h = profile.getHeight();
        File video = new File(dir, "clip.mp4");
        MediaEncoder encoder = encoder();
        // Every argument except the path comes from the profile; the cancelled recording below
        // repeats the call with a final 0 in place of 1.
        assertNotEquals(0, encoder.init(profile.getRate(), w, h, profile.getPreset(), 0, profile.getSampleRate(),
                profile.getChannels(), video.getPath(), 1));

        // The microphone, fed with PCM whose every 16-bit sample is 1234, at about real time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Writes each sample low byte first (1234 = 0x04D2 gives 0xD2, then 0x04); the
                // bound k + 1 < offset + size skips a trailing odd byte.
                for (int k = offset; k + 1 < offset + size; k += 2) {
                    data[k] = (byte) (1234 & 0xff);
                    data[k + 1] = (byte) (1234 >> 8);
                }
                try {
                    // The 10 ms sleep paces the reads close to real time, so buffers arrive while
                    // the frames are still being fed.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        HvAudioRecord audio = new HvAudioRecord(profile.getSampleRate());
        CountDownLatch heard = new CountDownLatch(1);
        // Each buffer read goes to the encoder; the latch only shows that at least one arrived.
        audio.setOnRecordListener((data, size) -> {
            encoder.encodeAudio(data, size);
            heard.countDown();
        });
        audio.start();
        for (int i = 0; i < 8; i++) {
            // Timestamps run 0, 50, ..., 350 ms, while the loop sleeps only 20 ms between frames,
            // so media time does not follow wall-clock time.
            encoder.encodeVideo(frame(i, w, h), i * 50L);
            Thread.sleep(20);
        }
        assertTrue(heard.await(5, TimeUnit.SECONDS));
        // Audio is stopped before the encoder, so encodeAudio is not fed after the encoder stops.
        audio.stop();
        encoder.stop();
        // Exactly one callback, complete, with no abnormal or error reported.
        assertEquals(Collections.singletonList("complete"), events);

        VideoCapture capture = new VideoCapture(video.getPath());
        assertTrue(capture.isOpened());
        List<Mat> frames = new ArrayList<>();
        for (Mat m = new Mat(); capture.read(m); m = new Mat()) {
            frames.add(m);
        }
        capture.release();
        // Every one of the 8 frames fed in decodes back, with none dropped or repeated.
        assertEquals(8, frames.size());
        Mat fifth = frames.get(5);
        assertEquals(w, fifth.cols());
        assertEquals(h, fifth.rows());
        // Mat.get takes (row, col): in frame 5, column 240 lies in the white square and column 100
        // left of it; in frame 4 the square spans 160..239, so column 400 shows colour 4.
        assertColour(new Scalar(255, 255, 255), fifth.get(160, 240));
        assertColour(COLOURS[5], fifth.get(160, 100));
        assertColour(COLOURS[4], frames.get(4).get(160, 400));

        // The PCM sits beside the video in a WAV of the profile's format.
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(dir, "clip.wav").toPath()))
                .order(ByteOrder.LITTLE_ENDIAN);
        // The offsets are those of the standard 44-byte PCM WAV header: channel count at 22,
        // sample rate at 24, data length at 40, samples from 44.
        assertArrayEquals("RIFF".getBytes(), Arrays.copyOf(wav.array(), 4));
        assertEquals(profile.getChannels(), wav.getShort(22));
        assertEquals(profile.getSampleRate(), wav.getInt(24));
        // The data length must equal everything after the header, so the header holds the final
        // length of the recording.
        assertEquals(wav.capacity() - 44, wav.getInt(40));
        assertTrue(wav.getInt(40) > 0);
        // The first and last samples both read back as 1234.
        assertEquals(1234, wav.getShort(44));
        assertEquals(1234, wav.getShort(wav.capacity() - 2));

        events.clear();
        File cancelled = new File(dir, "cancelled.mp4");
        assertNotEquals(0, encoder.init(profile.getRate(), w, h, profile.getPreset(), 0, profile.getSampleRate(),
                profile.getChannels(), cancelled.getPath(), 0));
        encoder.encodeVideo(frame(0, w, h), 0);
        // Cancelling after one frame reports only cancel and leaves no MP4 behind.
        encoder.cancel();
        assertEquals(Collections.singletonList("cancel"), events);
        assertFalse(cancelled.exists());
    }
}
