/*
 * Tests BeautyJni's native picture operations on small synthetic 64x64 pictures built by
 * picture(). Each case paints pixels through a Paint lambda, converts the bitmap to an OpenCV Mat,
 * passes the Mats' native addresses to one BeautyJni call, and reads the result back mostly
 * through the green channel. darkPixels counts the pixels whose green is below 100, so black and
 * white can be told apart by that one channel. beautySkin, enlarger and slimming write into a
 * separate output Mat, while acne changes its input Mat in place.
 */
package com.galnovio.graphlibray.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeautyJniTest {

    private interface Paint {
        int color(int x, int y);
    }

    private static Mat picture(Paint paint) {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                bitmap.setPixel(x, y, paint.color(x, y));
            }
        }
        Mat mat = new Mat();
        Utils.bitmapToMat(bitmap, mat);
        return mat;
    }

    private static int green(Mat mat, int x, int y) {
        // Mat.get takes the row first, so y comes before x; index 1 is green because bitmapToMat
        // yields RGBA channel order.
        return (int) mat.get(y, x)[1];
    }

    private static int darkPixels(Mat mat) {
        int count = 0;
        for (int y = 0; y < mat.rows(); y++) {
            for (int x = 0; x < mat.cols(); x++) {
                count += green(mat, x, y) < 100 ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void smoothingEnlargingSlimmingAndAcneChangeThePicture() {
        BeautyJni jni = new BeautyJni();

        // Skin smoothing and whitening: noisy skin comes out smoother and brighter.
        Random random = new Random(5);
        Mat noisy = picture((x, y) -> {
            // nextInt(41) gives 0 to 40, so v runs from 100 to 140 around 120; red v+40 and blue
            // v-20 keep a skin-like tint, and the seed 5 makes the noise the same on every run.
            int v = 120 + random.nextInt(41) - 20;
            return Color.rgb(v + 40, v, v - 20);
        });
        Mat smooth = new Mat();
        jni.beautySkin(noisy.getNativeObjAddr(), smooth.getNativeObjAddr(), 10, 3, 0);
        assertEquals(noisy.size(), smooth.size());
        assertEquals(noisy.type(), smooth.type());
        // meanStdDev fills per-channel means and deviations, and index 1 picks green; mean is
        // reused, so meanBefore must be read before the second call overwrites it.
        MatOfDouble mean = new MatOfDouble(), before = new MatOfDouble(), after = new MatOfDouble();
        Core.meanStdDev(noisy, mean, before);
        double meanBefore = mean.toArray()[1];
        Core.meanStdDev(smooth, mean, after);
        assertTrue(after.toArray()[1] < before.toArray()[1] / 2);
        assertTrue(mean.toArray()[1] > meanBefore + 20);

        // Enlarger: a dark eye of radius 5 grows around its centre.
        Mat eye = picture((x, y) -> (x - 32) * (x - 32) + (y - 32) * (y - 32) <= 25 ? Color.BLACK : Color.WHITE);
        Mat enlarged = new Mat();
        jni.enlarger(eye.getNativeObjAddr(), enlarged.getNativeObjAddr(), 32, 32, 20);
        // A disc of radius 5 holds 81 pixels, so more than about 121 dark pixels are required; x
        // 38 lies 6 from the centre, outside the old disc, and must turn dark, while (32, 5) lies
        // far enough away to stay white.
        assertTrue(darkPixels(enlarged) > darkPixels(eye) * 3 / 2);
        assertTrue(green(enlarged, 38, 32) < 100);
        assertTrue(green(enlarged, 32, 5) > 200);

        // Slimming: dragging from x 28 to x 34 pushes the dark half's edge at x 32 to the right.
        Mat halves = picture((x, y) -> x < 32 ? Color.BLACK : Color.WHITE);
        Mat pushed = new Mat();
        jni.slimming(halves.getNativeObjAddr(), pushed.getNativeObjAddr(), 28, 32, 34, 32, 12);
        // x 33 was white, so it must now be dark on the drag's row, while row 5, 27 rows above and
        // beyond the radius of 12, keeps its edge.
        assertTrue(green(pushed, 33, 32) < 100);
        assertTrue(green(pushed, 33, 5) > 200);

        // Acne: a dark spot is filled in from the skin around it, in place.
        Mat skin = picture((x, y) -> (x - 20) * (x - 20) + (y - 20) * (y - 20) <= 4 ? Color.rgb(60, 20, 20) : Color.rgb(220, 170, 150));
        jni.acne(skin.getNativeObjAddr(), 20, 20, 5);
        double[] spot = skin.get(20, 20);
        // Values are in RGBA order, each colour within 12 of the surrounding skin, and alpha stays
        // exactly 255.
        assertEquals(220, spot[0], 12);
        assertEquals(170, spot[1], 12);
        assertEquals(150, spot[2], 12);
        assertEquals(255, spot[3], 0);
    }
}
