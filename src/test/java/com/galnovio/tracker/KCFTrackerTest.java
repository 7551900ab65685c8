package com.galnovio.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galnovio.loader.NativeLibLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KCFTrackerTest {
    static {
        // Same loads, in the same order, as the app's tracking view.
        NativeLibLoader.loadLibrary("HvSob");
        NativeLibLoader.loadLibrary("HvTracker");
        NativeLibLoader.loadLibrary("opencv_java3");
    }

    /** A 64x48 RGB frame, the size the tracking view hands over (640x480 shrunk by 10), with a
     * lightly textured grey background and a 12x12 red square with a yellow centre at (x, y). */
    private static Mat frame(int x, int y) {
        int w = 64, h = 48;
        byte[] px = new byte[w * h * 3];
        for (int i = 0; i < w * h; i++) {
            // The background ranges from 116 to 124: 120 plus a value from 0 to 8, minus 4.
            int v = 120 + ((i % w) * 37 + (i / w) * 91) % 9 - 4;
            px[3 * i] = px[3 * i + 1] = px[3 * i + 2] = (byte) v;
        }
        Mat mat = new Mat(h, w, CvType.CV_8UC3);
        mat.put(0, 0, px);
        // Both corners are inclusive, which gives 12x12. A yellow disc of radius 3 sits at (x + 6,
        // y + 6).
        org.opencv.imgproc.Imgproc.rectangle(mat, new Point(x, y), new Point(x + 11, y + 11), new Scalar(220, 30, 30), -1);
        org.opencv.imgproc.Imgproc.circle(mat, new Point(x + 6, y + 6), 3, new Scalar(250, 230, 40), -1);
        return mat;
    }

    @Test
    public void followsAMovingObject() {
        KCFTracker tracker = new KCFTracker();
        RectF rect = new RectF();
        rect.setX(10);
        rect.setY(8);
        rect.setWidth(12);
        rect.setHeight(12);
        // The initial box matches the square exactly.
        tracker.init(frame(10, 8), rect);
        // One pixel right and down per frame for 20 frames (10 px a frame on the 640x480 preview).
        for (int i = 1; i <= 20; i++) {
            // update returns false when it loses the object; checking each frame names the frame
            // where that happened.
            assertTrue("lost at frame " + i, tracker.update(frame(10 + i, 8 + i), rect));
        }
        // After 20 one-pixel steps the square is at (30, 28). Position may be off by up to 3 px
        // and size by up to 2 px.
        assertEquals(30, rect.getX(), 3);
        assertEquals(28, rect.getY(), 3);
        assertEquals(12, rect.getWidth(), 2);
        assertEquals(12, rect.getHeight(), 2);
        tracker.release();
    }
}
