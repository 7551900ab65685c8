/*
 * Checks what the picker does with a tapped photo: without a "TargetActivity" extra it finishes
 * with the photo's path as "filepath", and with one it starts that screen, passing the path along
 * with the caller's other extras. Two photos a day apart lie in one album, and native graphics let
 * the test read real thumbnail pixels. It also checks that a long press starts selecting and hides
 * the toolbar, and that back leaves selecting.
 */
package com.galnovio.wonderfie.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.GridView;

import com.galnovio.pictureselector.R;
import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.photo.gui.PhotoSelectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPickerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aTappedPhotoIsReturnedOrHandedToTheTargetScreen() throws Exception {
        DeviceMedia.install();
        String older = DeviceMedia.photo(app, "old.jpg", 1, "Camera", DeviceMedia.noon(2023, 3, 1), Color.RED);
        String newest = DeviceMedia.photo(app, "new.jpg", 1, "Camera", DeviceMedia.noon(2023, 3, 2), Color.BLUE);

        // without a target the picker returns the photo to its caller
        PhotoSelectActivity picker = Robolectric.buildActivity(PhotoSelectActivity.class).setup().get();
        TestSupport.run(300);
        GridView grid = picker.findViewById(R.id.i);
        // the grid shows each photo's picture once it is loaded
        ImageView cell = (ImageView) thumbnail(grid, 4);
        // Waits up to 100 rounds of TestSupport.run(50); if no bitmap arrives, the cast below
        // fails.
        for (int i = 0; i < 100 && !(cell.getDrawable() instanceof BitmapDrawable); i++) {
            TestSupport.run(50);
        }
        int corner = ((BitmapDrawable) cell.getDrawable()).getBitmap().getPixel(2, 2);
        // JPEG is lossy, so the corner pixel is checked against thresholds rather than for exact
        // blue.
        assertTrue(Color.blue(corner) > 200 && Color.red(corner) < 60);
        // a long press starts selecting and hides the hint bar; back leaves selecting
        thumbnail(grid, 4).performLongClick();
        assertEquals(View.GONE, picker.findViewById(R.id.photo_select_toolbar).getVisibility());
        picker.onBackPressed();
        assertEquals(View.VISIBLE, picker.findViewById(R.id.photo_select_toolbar).getVisibility());
        // Once selecting has ended, a plain tap picks the photo instead of selecting it.
        thumbnail(grid, 4).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(newest, shadowOf(picker).getResultIntent().getStringExtra("filepath"));

        // with a target the picked photo opens that screen, the caller's extras passed on
        Intent start = new Intent(app, PhotoSelectActivity.class)
                .putExtra("TargetActivity", "com.galnovio.wonderfie.gui.GrabCutActivity").putExtra("UseFor", "Return");
        PhotoSelectActivity chooser = Robolectric.buildActivity(PhotoSelectActivity.class, start).setup().get();
        TestSupport.run(300);
        // the second day's header row comes after the first day's row: the older photo is cell 8 + 4
        thumbnail((GridView) chooser.findViewById(R.id.i), 12).performClick();
        Intent target = shadowOf(app).getNextStartedActivity();
        assertEquals("com.galnovio.wonderfie.gui.GrabCutActivity", target.getComponent().getClassName());
        assertEquals(older, target.getStringExtra("filepath"));
        // "UseFor" given to the picker reaches the target screen unchanged.
        assertEquals("Return", target.getStringExtra("UseFor"));
    }

    /**
     * Same lookup as in the album browser test: the index among on-screen children is the position
     * minus the first visible one.
     */
    private static View thumbnail(GridView grid, int position) {
        ViewGroup cell = (ViewGroup) grid.getChildAt(position - grid.getFirstVisiblePosition());
        return cell.findViewById(R.id.grid_thumbnail);
    }
}
