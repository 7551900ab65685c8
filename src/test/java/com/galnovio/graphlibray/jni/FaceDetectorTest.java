/*
 * Checks two face detection paths against a photo loaded from a test resource and against a plain
 * blank bitmap: FaceDetector.detectLargestFace works on a Bitmap, and BeautyJni.detectFace works
 * on a Mat together with a directory of Haar cascade files. astronaut() loads the native
 * libraries, decodes the PNG with OpenCV and copies it into a Bitmap. The BeautyJni feature point
 * calls run in a fixed order: get, commit, overwrite, reset, then get again.
 */
package com.galnovio.graphlibray.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.galnovio.graphlibray.FilterManager;
import com.galnovio.wonderfie.WFApp;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaceDetectorTest {

    /**
     * A 160x160 crop of scikit-image's astronaut picture (Eileen Collins, NASA, public domain),
     * from Debian's python3-skimage; her face is about 55 px across near the top middle.
     */
    private static Bitmap astronaut() throws Exception {
        // The native libraries must be loaded before any OpenCV call below.
        FilterManager.getInstance().loadNativeLibs();
        byte[] png;
        try (InputStream in = FaceDetectorTest.class.getResourceAsStream("/faces/astronaut.png")) {
            png = in.readAllBytes();
        }
        Mat bgr = Imgcodecs.imdecode(new MatOfByte(png), Imgcodecs.IMREAD_COLOR);
        Mat rgba = new Mat();
        // imdecode yields BGR order and matToBitmap expects RGBA; without this conversion red and
        // blue would swap.
        Imgproc.cvtColor(bgr, rgba, Imgproc.COLOR_BGR2RGBA);
        Bitmap bitmap = Bitmap.createBitmap(rgba.cols(), rgba.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(rgba, bitmap);
        return bitmap;
    }

    @Test
    public void findsTheFaceInAPhotoAndNoneOnABlankPicture() throws Exception {
        Bitmap photo = astronaut();
        Rect face = FaceDetector.detectLargestFace(WFApp.getInstance(), photo);
        assertNotNull(face);
        // Her face: centred near (65, 55), about 50 px wide.
        assertTrue(face.toString(), face.contains(65, 55));
        assertTrue(face.toString(), face.width() > 35 && face.width() < 80);

        Bitmap blank = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.rgb(200, 190, 180));
        assertNull(FaceDetector.detectLargestFace(WFApp.getInstance(), blank));

        // BeautyJni's detection keeps the face corners as the feature points; a reset goes back to
        // the committed points.
        Path cascades = Files.createTempDirectory("cascades");
        Files.copy(Paths.get("/usr/share/opencv4/haarcascades/haarcascade_frontalface_alt2.xml"),
                cascades.resolve("haarcascade_frontalface_alt2.xml"));
        BeautyJni jni = new BeautyJni();
        Mat mat = new Mat();
        Utils.bitmapToMat(photo, mat);
        assertTrue(jni.detectFace(mat.getNativeObjAddr(), cascades.toString()));
        float[] corners = jni.getFeatureTmp();
        assertEquals(4, corners.length);
        // The four values are checked as two x, y corners that enclose the face point (65, 55).
        assertTrue(corners[0] < 65 && corners[2] > 65 && corners[1] < 55 && corners[3] > 55);
        jni.commitFeatureTmp();
        // A two-value array is written over the working points, so the reset must bring back all
        // four committed corners exactly, with zero tolerance.
        jni.setFeatureTmp(new float[] {1, 2});
        jni.resetFeatureTmp();
        assertArrayEquals(corners, jni.getFeatureTmp(), 0);

        // mat is reused; bitmapToMat replaces its contents with the blank picture.
        Utils.bitmapToMat(blank, mat);
        assertFalse(jni.detectFace(mat.getNativeObjAddr(), cascades.toString()));
    }
}
