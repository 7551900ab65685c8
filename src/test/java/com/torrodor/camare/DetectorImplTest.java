/*
 * Tests the native object detector on synthetic BGR frames. An empty background must give no
 * boxes, and a frame with one filled disc and one small speck must give a single box around the
 * disc.
 */
package com.torrodor.camare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galnovio.loader.NativeLibLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetectorImplTest {
    static {
        // Same loads, in the same order, as the app's detection manager.
        NativeLibLoader.loadLibrary("HvSob");
        NativeLibLoader.loadLibrary("HvTracker");
        NativeLibLoader.loadLibrary("opencv_java3");
    }

    /** A 640x480 BGR preview frame: a lightly textured beige background. */
    private static Mat background() {
        int w = 640, h = 480;
        byte[] px = new byte[w * h * 3];
        for (int i = 0; i < w * h; i++) {
            // d is (column*37 + row*91) mod 9 minus 4, so each channel varies by -4 to +4. In BGR
            // order the base is 170, 200, 215, the same beige as the camera tests' picture.
            int d = ((i % w) * 37 + (i / w) * 91) % 9 - 4;
            px[3 * i] = (byte) (170 + d);
            px[3 * i + 1] = (byte) (200 + d);
            px[3 * i + 2] = (byte) (215 + d);
        }
        Mat mat = new Mat(h, w, CvType.CV_8UC3);
        mat.put(0, 0, px);
        return mat;
    }

    private static Rect[] detect(Detector detector, Mat frame) {
        MatOfRect found = new MatOfRect();
        detector.detect(frame, found);
        return found.toArray();
    }

    @Test
    public void findsTheDrawnObjectAndNothingOnAnEmptyFrame() {
        Detector detector = new DetectorImpl();
        // The frame size is set before the first detect.
        detector.setFrameSize(640, 480);

        assertEquals(0, detect(detector, background()).length);

        Mat frame = background();
        // Thickness -1 fills the disc. With centre (400, 220) and radius 60, the box is expected
        // at x 340, y 160 and 121 px across (the diameter plus the centre pixel), within 4 px in
        // position and 6 px in size.
        Imgproc.circle(frame, new Point(400, 220), 60, new Scalar(60, 40, 160), -1);
        // A speck below the minimum size is not a subject.
        Imgproc.rectangle(frame, new Point(100, 100), new Point(110, 110), new Scalar(30, 30, 30), -1);
        Rect[] rects = detect(detector, frame);
        assertEquals(1, rects.length);
        Rect box = rects[0];
        assertTrue(box.toString(), Math.abs(box.x - 340) <= 4 && Math.abs(box.y - 160) <= 4);
        assertTrue(box.toString(), Math.abs(box.width - 121) <= 6 && Math.abs(box.height - 121) <= 6);
        detector.release();
    }
}
