package com.galnovio.wonderfie.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfiegraph.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Crop to a ratio, rotate and flip, and the result handed back as "filePath". */
@RunWith(RobolectricTestRunner.class)
public class CropActivityTest {

    @Test
    public void squareCropTakesTheMiddleAndTurnsGoTheWayTapped() throws Exception {
        // 200x100: red left half, blue right half, a green 20 px square in the top left corner.
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 200; x++) {
                // The green test comes first, so the corner overrides the red half.
                photo.setPixel(x, y, x < 20 && y < 20 ? Color.GREEN : x < 100 ? Color.RED : Color.BLUE);
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png");
        BitmapUtils.saveAsPng(photo, file.getPath());

        // 1:1 keeps the middle 100x100: red on the left, blue on the right, no green.
        Bitmap square = edit(file, R.id.crop_1_1);
        // 1:1 of 200x100 keeps a side of 100 starting at x = 50. Columns 50-99 are red, 100-149
        // are blue, and the green at x < 20 is cut off.
        assertEquals(100, square.getWidth());
        assertEquals(100, square.getHeight());
        assertEquals(Color.RED, square.getPixel(10, 10));
        assertEquals(Color.BLUE, square.getPixel(90, 90));

        // A quarter turn right: 100x200, the green corner now top right and red above blue.
        Bitmap turned = edit(file, R.id.tab_rotate, R.id.rotate_right);
        // A right turn maps (x, y) to (99 - y, x). The green corner lands at x 80-99, y 0-19; red
        // is now y < 100 and blue y >= 100.
        assertEquals(100, turned.getWidth());
        assertEquals(200, turned.getHeight());
        assertEquals(Color.GREEN, turned.getPixel(90, 10));
        assertEquals(Color.RED, turned.getPixel(50, 60));
        assertEquals(Color.BLUE, turned.getPixel(50, 150));

        // Then flipped left to right: the green corner is back on the left.
        Bitmap flipped = edit(file, R.id.tab_rotate, R.id.rotate_right, R.id.flip_horizontal);
        // The flip maps x to 99 - x, which brings green back to x 0-19. Blue stays below.
        assertEquals(Color.GREEN, flipped.getPixel(10, 10));
        assertEquals(Color.BLUE, flipped.getPixel(50, 150));
    }

    /** Opens the crop screen on the file, taps the views, saves, and returns the result picture. */
    private static Bitmap edit(File file, int... taps) throws Exception {
        // Each call opens a fresh screen on the original file, so taps never carry over; that is
        // why the flip case repeats the turn.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CropActivity.class)
                .putExtra("filepath", file.getPath());
        CropActivity activity = Robolectric.buildActivity(CropActivity.class, start).setup().get();
        TestSupport.run(300);
        for (int id : taps) {
            activity.findViewById(id).performClick();
        }
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        // Saving finishes the screen later, so this polls up to 50 rounds.
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
            TestSupport.run(100);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result key is "filePath" with a capital P, unlike the "filepath" the screen is
        // started with.
        String path = shadowOf(activity).getResultIntent().getStringExtra("filePath");
        Bitmap result = BitmapFactory.decodeFile(path);
        assertNotNull(result);
        return result;
    }
}
