/*
 * Checks that an image task with the late-beauty preference on writes only a processed JPEG. The
 * saved image must keep the capture's 80x60 size while its green channel becomes smoother and
 * brighter, and the app must broadcast the photo refresh action.
 */
package com.galnovio.wonderfie.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.runtime.Settings;

import java.io.File;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ImageProcessorTest {

    @Test
    public void lateBeautySavesASmootherBrighterCopyAndTellsTheGallery() {
        // commit() writes the preference synchronously, so the ImageTask built next reads it. The
        // two assertions confirm it switched beautify on and saving the original off.
        Settings.getPreferences().edit().putBoolean("graph_late_beauty", true).commit();
        ImageTask task = new ImageTask();
        assertTrue(task.isBeautify());
        assertFalse(task.isSaveOriginal());

        // A noisy skin-coloured capture.
        Random random = new Random(7);
        Bitmap capture = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 60; y++) {
            for (int x = 0; x < 80; x++) {
                // Green v ranges over 90..130 (110 plus 0..40 minus 20), red is v+40 and blue
                // v-20, so every channel stays within 0..255. The green standard deviation starts
                // near 12, the spread of 41 equally likely values.
                int v = 110 + random.nextInt(41) - 20;
                capture.setPixel(x, y, Color.rgb(v + 40, v, v - 20));
            }
        }
        task.setBitmap(capture);
        ImageProcessor.getInstance().process(task);

        // Only the beautified JPEG is written; the camera's own original was not asked for.
        assertEquals(null, task.getOriginalPath());
        File saved = new File(task.getProcessedPath());
        assertTrue(saved.isFile());
        Mat result = Imgcodecs.imread(saved.getPath());
        assertEquals(80, result.cols());
        assertEquals(60, result.rows());
        MatOfDouble mean = new MatOfDouble(), spread = new MatOfDouble();
        Core.meanStdDev(result, mean, spread);
        // Index 1 is the green channel. Its spread must fall below 8 from about 12, and its mean
        // must rise above 140 from 110.
        assertTrue(spread.toArray()[1] < 8);
        assertTrue(mean.toArray()[1] > 140);

        boolean told = false;
        for (Intent intent : Shadows.shadowOf(WFApp.getInstance()).getBroadcastIntents()) {
            // With |= the flag stays true once any broadcast so far carried the refresh action.
            told |= "com.galnovio.wonderfie.action.photo.refresh".equals(intent.getAction());
        }
        assertTrue(told);
    }
}
