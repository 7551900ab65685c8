/*
 * Drives the photo editor and the background-change screen through their real layouts under
 * Robolectric. Each test feeds the screen a PNG written to the app's files directory through the
 * "filepath" extra. It starts the activity with setup(), then uses clicks and synthetic touch
 * events. It checks pixels, widget geometry and the result intent each screen sets on save.
 * TestSupport.run is given a time in milliseconds before the test reads anything that depends on
 * layout or on the eye tool's work. The helpers two and dark build two-finger events and count
 * dark pixels.
 */
package com.galnovio.wonderfie.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnovio.graphlibray.effect.EffectList;
import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.view.multiview.MultiTouchView;
import com.galnovio.wonderfie.view.multiview.PinchWidget;
import com.galnovio.wonderfiegraph.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The photo editor (colour filter, beauty tool) and the multi-touch portrait on a new background. */
@RunWith(RobolectricTestRunner.class)
public class EditScreensTest {

    /**
     * Filter, eye tool, undo, redo and save run in one activity, so each step works on the bitmap
     * the previous step left.
     */
    @Test
    public void filterMakesThePhotoGreyAndTheEyeToolBulgesItWithUndo() throws Exception {
        // 160x120: coloured stripes with a dark dot (an "eye") in the middle.
        Bitmap photo = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        // The eye is every pixel closer than 8 px to (80,60), since 64 = 8². The stripes are 10 px
        // wide and pick their colour by the parity of x/10: x=5 gives 0 (orange 220,120,60) and
        // x=15 gives 1 (blue 60,160,220).
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 160; x++) {
                boolean eye = (x - 80) * (x - 80) + (y - 60) * (y - 60) < 64;
                photo.setPixel(x, y, eye ? Color.rgb(20, 20, 30) : (x / 10) % 2 == 0 ? Color.rgb(220, 120, 60) : Color.rgb(60, 160, 220));
            }
        }
        // EditActivity reads the picture's path from the "filepath" extra, so the PNG must exist
        // before the activity is built.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "edit.png");
        BitmapUtils.saveAsPng(photo, file.getPath());
        Intent start = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class).putExtra("filepath", file.getPath());
        EditActivity activity = Robolectric.buildActivity(EditActivity.class, start).setup().get();

        // Inkwell: black and white.
        activity.findViewById(R.id.filter_list).findViewWithTag(EffectList.FilterType.Inkwell).performClick();
        // (5,5) lies in the first orange stripe. After Inkwell, all three channels must be within
        // 8 of each other, which means the pixel is grey.
        Bitmap grey = activity.getCurrentBitmap();
        int pixel = grey.getPixel(5, 5);
        assertTrue(Math.abs(Color.red(pixel) - Color.blue(pixel)) < 8 && Math.abs(Color.red(pixel) - Color.green(pixel)) < 8);
        // (80,60) is the eye's centre, red 20 before the filter, and it must stay dark.
        assertTrue(Color.red(grey.getPixel(80, 60)) < 80);

        // The eye tool: a tap on the dot enlarges it; undo takes it back.
        activity.findViewById(R.id.tool_enlarge).performClick();
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.beauty_container);
        // Lets the beauty view be added and laid out before its first child is read and measured.
        TestSupport.run(100);
        View beauty = container.getChildAt(0);
        assertTrue(beauty.getWidth() > 0);
        beauty.draw(new Canvas(Bitmap.createBitmap(beauty.getWidth(), beauty.getHeight(), Bitmap.Config.ARGB_8888)));
        // The tap lands in the view's centre, where the dark count expects the dot from the
        // picture's centre to be.
        float x = beauty.getWidth() / 2f, y = beauty.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        beauty.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        beauty.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Gives the eye tool time to produce its new bitmap before it is read.
        TestSupport.run(1500);
        Bitmap bulged = activity.getCurrentBitmap();
        // The result must be a new bitmap instance, not the grey one changed in place, because
        // undo is checked with assertSame against grey.
        assertNotSame(grey, bulged);
        // The dot covers roughly π·8² ≈ 200 dark pixels inside the counted square, and the
        // enlarged dot must add more than 10.
        assertTrue(dark(bulged) > dark(grey) + 10);
        activity.findViewById(R.id.undo_button).performClick();
        // Undo must return the very same grey bitmap object, not a copy of it.
        assertSame(grey, activity.getCurrentBitmap());
        activity.findViewById(R.id.redo_button).performClick();
        // Redo is compared by its dark-pixel count, not by identity.
        assertEquals(dark(bulged), dark(activity.getCurrentBitmap()));

        // Save: a new JPEG, handed back as "filepath".
        activity.findViewById(R.id.title_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(new File(shadowOf(activity).getResultIntent().getStringExtra("filepath")).isFile());
    }

    /**
     * A blank, fully transparent 40x30 picture is enough, since only the filter label's text
     * colour is checked.
     */
    @Test
    public void filterNamesAreLightOnTheBlackStrip() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "names.png");
        BitmapUtils.saveAsPng(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), file.getPath());
        Intent start = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class).putExtra("filepath", file.getPath());
        EditActivity activity = Robolectric.buildActivity(EditActivity.class, start).setup().get();
        int colour = ((TextView) activity.findViewById(R.id.filter_list).findViewWithTag(EffectList.FilterType.Inkwell))
                .getCurrentTextColor();
        // An alpha above 200 and a channel sum above 600 mean each channel averages over 200 of
        // 255. The hex form of the colour is the failure message.
        assertTrue(Integer.toHexString(colour), Color.alpha(colour) > 200 && Color.red(colour) + Color.green(colour) + Color.blue(colour) > 600);
    }

    @Test
    public void portraitMovesWithOneFingerAndScalesAndTurnsWithTwo() throws Exception {
        // A red disc of radius 25 (625 = 25²) centred on (30,30), transparent elsewhere.
        Bitmap cutOut = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 60; y++) {
            for (int x = 0; x < 60; x++) {
                cutOut.setPixel(x, y, (x - 30) * (x - 30) + (y - 30) * (y - 30) < 625 ? Color.RED : Color.TRANSPARENT);
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "portrait.png");
        BitmapUtils.saveAsPng(cutOut, file.getPath());
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ChangeBackgroundActiviy.class)
                .putExtra("filepath", file.getPath());
        ChangeBackgroundActiviy activity = Robolectric.buildActivity(ChangeBackgroundActiviy.class, start).setup().get();
        TestSupport.run(100);
        MultiTouchView view = (MultiTouchView) activity.findViewById(R.id.bg_touch_view);
        // The first widget is the portrait, and it starts centred on the view to within 1 px.
        PinchWidget portrait = view.getWidgets().get(0);
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        assertEquals(cx, portrait.getCenterX(), 1);

        // A tap beside the disc (transparent) takes nothing; a drag on it moves it.
        long t = SystemClock.uptimeMillis();
        // At unit scale, (29,29) from the centre is still inside the 60x60 bitmap but about 41 px
        // from the disc's centre, beyond radius 25. The touch therefore falls on a transparent
        // pixel, and the drag that follows must leave the centre where it was.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx + 29, cy + 29, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, cx + 60, cy + 60, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, cx + 60, cy + 60, 0));
        assertEquals(cx, portrait.getCenterX(), 1);
        // A drag that starts on the opaque disc moves the centre by the same (40,30) as the
        // finger.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_DOWN, cx, cy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, cx + 40, cy + 30, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, cx + 40, cy + 30, 0));
        assertEquals(cx + 40, portrait.getCenterX(), 1);
        assertEquals(cy + 30, portrait.getCenterY(), 1);

        // Two fingers 20 px apart across the disc spread to 40 px upright: twice the size, a
        // quarter turn, the centre kept.
        float px = cx + 40, py = cy + 30;
        // Scale and rotation are recorded first, because the gesture is checked relative to them.
        float scale = portrait.getScale(), angle = portrait.getRotation();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_DOWN, px - 10, py, 0));
        // The second finger is pointer index 1, encoded into the action through
        // ACTION_POINTER_INDEX_SHIFT. The span starts horizontal: (px-10,py) to (px+10,py), 20 px
        // long.
        view.dispatchTouchEvent(two(t + 70, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                px - 10, py, px + 10, py));
        // The span becomes vertical and 40 px long. The length ratio 40/20 gives scale ×2. The
        // direction turns from angle 0 to π/2 in screen coordinates, where y points down. The
        // midpoint stays at (px,py).
        view.dispatchTouchEvent(two(t + 80, MotionEvent.ACTION_MOVE, px, py - 20, px, py + 20));
        view.dispatchTouchEvent(two(t + 90, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                px, py - 20, px, py + 20));
        // The last finger lifts here, at the position the first finger reached in the move.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, px, py - 20, 0));
        assertEquals(scale * 2, portrait.getScale(), 0.01);
        assertEquals(angle + Math.PI / 2, portrait.getRotation(), 0.01);
        assertEquals(px, portrait.getCenterX(), 1);
        assertEquals(py, portrait.getCenterY(), 1);

        // Save: a JPEG of the screen's size, handed back as "filepath".
        activity.findViewById(R.id.title_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String saved = shadowOf(activity).getResultIntent().getStringExtra("filepath");
        // The saved file is decoded to prove it is a readable image as wide as the touch view.
        Bitmap picture = android.graphics.BitmapFactory.decodeFile(saved);
        assertNotNull(picture);
        assertEquals(view.getWidth(), picture.getWidth());
    }

    @Test
    public void bothEditorsHandBackTheSlotThePageDesignerOpenedThemFor() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "slot.png");
        BitmapUtils.saveAsPng(Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888), file.getPath());
        // the designer's extras: the slot, a result wanted, the slot's photo
        Intent start = new Intent().putExtra("index", 1).putExtra("forResult", true).putExtra("filepath", file.getPath());
        // Each editor gets its own copy of the same extras, with only the target class changed.
        Activity[] editors = {
                Robolectric.buildActivity(EditActivity.class, new Intent(start).setClass(RuntimeEnvironment.getApplication(), EditActivity.class)).setup().get(),
                Robolectric.buildActivity(ChangeBackgroundActiviy.class, new Intent(start).setClass(RuntimeEnvironment.getApplication(), ChangeBackgroundActiviy.class)).setup().get()};
        TestSupport.run(100);
        for (Activity editor : editors) {
            editor.findViewById(R.id.title_save).performClick();
            // The default -1 makes a missing "index" extra fail the check instead of passing.
            assertEquals(1, shadowOf(editor).getResultIntent().getIntExtra("index", -1));
        }
    }

    /**
     * Builds a two-pointer event with pointer ids 0 and 1, matching the pointer index packed into
     * the action. The trailing arguments are meta state, button state, x and y precision 1, device
     * id, edge flags, source and flags. The down time equals the event time here.
     */
    private static MotionEvent two(long time, int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[][] at = {{x0, y0}, {x1, y1}};
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = at[i][0];
            coords[i].y = at[i][1];
        }
        return MotionEvent.obtain(time, time, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Dark pixels in the middle 40x40 of the picture. */
    private static int dark(Bitmap bitmap) {
        // In the 160x120 picture, x 60..99 and y 40..79 centre the square on the dot at (80,60).
        // Only red is tested, which is enough once the picture is grey.
        int n = 0;
        for (int y = 40; y < 80; y++) {
            for (int x = 60; x < 100; x++) {
                n += Color.red(bitmap.getPixel(x, y)) < 80 ? 1 : 0;
            }
        }
        return n;
    }
}
