/*
 * Tests the cut-out on a synthetic photo: a red disc of radius 25 at the centre of a 120x90
 * bitmap, over horizontal bands 4 rows high with per-pixel noise. One test paints foreground and
 * then background strokes into a result bitmap and calls grabCut after each. It then checks that
 * the disc keeps its source pixels, the background turns transparent and generateDash marks only
 * the edge. Another passes a closed rectangle, drawn on a canvas 5 px larger per side, to
 * refineByCurve and expects exactly the enclosed source pixels. The last drives GrabCutActivity
 * with touch events around the disc and checks the view's result keeps it.
 */
package com.galnovio.graphlibray.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.galnovio.graphlibray.view.GrabCutView;
import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.gui.GrabCutActivity;
import com.galnovio.wonderfie.util.BitmapUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The portrait cut-out as GrabCutView drives it: strokes painted into the result bitmap, then
 * GrabCut's Java API, on a red disc over a striped, noisy blue-grey background; and a closed line
 * drawn on GrabCutView (native graphics, so that its canvas paints the line).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class GrabCutTest {
    /**
     * The disc spans columns 35..85 and rows 20..70, which leaves margins of 35 px at the sides
     * and 20 px at the top and bottom for the background strokes.
     */
    private static final int W = 120;
    private static final int H = 90;
    private static final int CX = 60;
    private static final int CY = 45;
    private static final int R = 25;

    /**
     * Gives the same pixels on every call, because the generator restarts from a fixed seed, so
     * the 95% thresholds below hold from run to run.
     */
    private static Bitmap photo() {
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        long seed = 12345;
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // The mask keeps the seed in 31 bits, so it stays non-negative and the shift below
                // gives a value under 32768.
                seed = (seed * 1103515245 + 12345) & 0x7fffffff;
                // The cast binds before the modulus, so the result is (seed >> 16) % 31 in 0..30
                // and noise falls in -15..15; for example 100 % 31 = 7 gives noise -8.
                int noise = (int) (seed >> 16) % 31 - 15;
                int r, g, b;
                // Disc pixels are red; outside it, y / 4 alternates the colour every 4 rows, so
                // rows 0-3 are lighter, 4-7 darker, and so on.
                if (inDisc(x, y, R)) {
                    r = 200; g = 40; b = 35;
                } else if ((y / 4) % 2 == 0) {
                    r = 100; g = 115; b = 140;
                } else {
                    r = 60; g = 70; b = 95;
                }
                // With noise in -15..15 every channel stays within 0..255 (lowest 35 - 15 = 20,
                // highest 200 + 15 = 215), so no channel spills into its neighbour's byte.
                bitmap.setPixel(x, y, 0xFF000000 | (r + noise) << 16 | (g + noise) << 8 | (b + noise));
            }
        }
        return bitmap;
    }

    /**
     * Compares squared distances, so no square root is needed; points exactly on the radius count
     * as inside.
     */
    private static boolean inDisc(int x, int y, int radius) {
        return (x - CX) * (x - CX) + (y - CY) * (y - CY) <= radius * radius;
    }

    /**
     * Fills the half-open rectangle [left, right) x [top, bottom), so a call with right = left + 3
     * paints 3 columns.
     */
    private static void paint(Bitmap bitmap, int color, int left, int top, int right, int bottom) {
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                bitmap.setPixel(x, y, color);
            }
        }
    }

    @Test
    public void strokesCutTheDiscOutOfItsBackground() {
        Bitmap source = photo();
        GrabCut grabCut = new GrabCut();
        grabCut.initGrabCut(source);
        Bitmap result = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);

        // Foreground strokes (mode 0) across the disc, then background strokes (mode 1) near the
        // edges, each painted into the result before its cut, as GrabCutView does.
        paint(result, 0xFF00FF00, CX - 15, CY - 1, CX + 15, CY + 2);
        // With the stroke above this forms a cross 30 px long and 3 px thick through the centre,
        // inside the disc's radius of 25.
        paint(result, 0xFF00FF00, CX - 1, CY - 15, CX + 2, CY + 15);
        // Mode 0 takes the green strokes as foreground; the cut is written into the given bitmap,
        // which is returned.
        assertSame(result, grabCut.grabCut(result, 0));
        // Background strokes are 3 px bands 3 px in from the top and bottom edges, then one down
        // each side, all clear of the disc.
        paint(result, 0xFF0000FF, 3, 3, W - 3, 6);
        paint(result, 0xFF0000FF, 3, H - 6, W - 3, H - 3);
        paint(result, 0xFF0000FF, 5, 3, 8, H - 3);
        paint(result, 0xFF0000FF, W - 8, 3, W - 5, H - 3);
        // Mode 1 adds the blue strokes as background to the cut already made from the green ones.
        assertSame(result, grabCut.grabCut(result, 1));

        // Only pixels at least 3 px from the disc's edge are counted, so the ring where the cut
        // boundary may wander is left out of both tallies.
        int disc = 0, kept = 0, background = 0, cleared = 0;
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int pixel = result.getPixel(x, y);
                if (inDisc(x, y, R - 3)) {
                    disc++;
                    if (pixel == source.getPixel(x, y)) {
                        kept++;
                    }
                } else if (!inDisc(x, y, R + 3)) {
                    background++;
                    // A cleared pixel is judged by alpha alone, the top byte of the ARGB value.
                    if (pixel >>> 24 == 0) {
                        cleared++;
                    }
                }
            }
        }
        // The 95% thresholds allow for a few misjudged pixels where the noise or the strokes sit
        // close to the boundary.
        assertTrue("disc kept " + kept + "/" + disc, kept > disc * 0.95);
        assertTrue("background cleared " + cleared + "/" + background, cleared > background * 0.95);

        // The dash outlines the cut-out: drawn near the disc's edge, nowhere far from it.
        Bitmap dash = grabCut.generateDash(result);
        assertNotNull(dash);
        // The outline must be opaque at the disc's rightmost pixel (85, 45) or at the one left of
        // it, allowing it to fall on either side of the boundary.
        assertTrue(dash.getPixel(CX + R, CY) >>> 24 != 0 || dash.getPixel(CX + R - 1, CY) >>> 24 != 0);
        // There must be no dash at the disc centre or at (10, 10) in the background.
        assertEquals(0, dash.getPixel(CX, CY) >>> 24);
        assertEquals(0, dash.getPixel(10, 10) >>> 24);
        grabCut.hvRelease();
    }

    @Test
    public void closedLineKeepsTheSourceInsideIt() {
        Bitmap source = photo();
        GrabCut grabCut = new GrabCut();
        grabCut.initGrabCut(source);
        Bitmap result = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);

        // The line is drawn on a canvas 5 px larger on every side: a closed red rectangle around
        // image pixels 30..89 x 20..69.
        Bitmap curve = Bitmap.createBitmap(W + 10, H + 10, Bitmap.Config.ARGB_8888);
        // Each side is 2 px thick: rows 20-21 and 68-69, columns 30-31 and 88-89 in picture
        // coordinates, each shifted by 5 on the larger canvas.
        paint(curve, 0xFFFF0000, 5 + 30, 5 + 20, 5 + 90, 5 + 22);
        paint(curve, 0xFFFF0000, 5 + 30, 5 + 68, 5 + 90, 5 + 70);
        paint(curve, 0xFFFF0000, 5 + 30, 5 + 20, 5 + 32, 5 + 70);
        paint(curve, 0xFFFF0000, 5 + 88, 5 + 20, 5 + 90, 5 + 70);
        // Like grabCut, refineByCurve writes into the given result bitmap and returns it.
        assertSame(result, grabCut.refineByCurve(result, curve));

        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Inside includes the 2 px line itself; every pixel outside must equal 0, which is
                // transparent black and not only alpha 0.
                boolean inside = x >= 30 && x < 90 && y >= 20 && y < 70;
                int expected = inside ? source.getPixel(x, y) : 0;
                assertEquals("pixel " + x + "," + y, expected, result.getPixel(x, y));
            }
        }
        grabCut.hvRelease();
    }

    @Test
    public void aClosedLineOnTheScreenKeepsTheDiscOfAPictureSmallerThanTheView() throws Exception {
        // The activity loads the picture from the path passed in the filepath extra, so the photo
        // is first saved as a PNG in the app's files folder.
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "disc.png");
        BitmapUtils.saveAsPng(photo(), photo.getPath());
        Intent start = new Intent(RuntimeEnvironment.getApplication(), GrabCutActivity.class).putExtra("filepath", photo.getPath());
        GrabCutActivity activity = Robolectric.buildActivity(GrabCutActivity.class, start).setup().get();
        GrabCutView view = (GrabCutView) activity.findViewById(com.galnovio.wonderfiegraph.R.id.grabcut_view);
        // The test relies on this click happening before the touch strokes, so the strokes below
        // are drawn as a closed line.
        activity.findViewById(com.galnovio.wonderfiegraph.R.id.circle_layout).performClick();
        // The picture is shown enlarged, so the line is drawn 1 px wide on it.
        Rect rect = view.getCropRect();
        // Screen pixels per picture pixel, taken from the crop rectangle's width; for example, a
        // crop 360 px wide gives a scale of 3.
        float scale = (float) rect.width() / W;
        assertTrue(scale > 1);
        long t = SystemClock.uptimeMillis();
        // There are 25 points on a circle of radius 35 around the disc centre, reaching 25..95
        // across and 10..80 down inside the picture; i = 24 returns to angle 2π, which closes the
        // loop at the start point.
        for (int i = 0; i <= 24; i++) {
            double a = Math.PI * 2 * i / 24;
            float x = rect.left + (float) (CX + 35 * Math.cos(a)) * scale, y = rect.top + (float) (CY + 35 * Math.sin(a)) * scale;
            // DOWN for the first point, UP for the last and MOVE between them, 10 ms apart, all
            // sharing the same down time.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 24 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // Gives the view about 1.5 s to work out the cut from the line and post the result.
        TestSupport.run(1500);
        int disc = 0, kept = 0;
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                disc += inDisc(x, y, R) ? 1 : 0;
                // A disc pixel counts as kept only when it is fully opaque (alpha 255), rim
                // included.
                kept += inDisc(x, y, R) && view.getResultBitmap().getPixel(x, y) >>> 24 == 255 ? 1 : 0;
            }
        }
        assertTrue("disc kept " + kept + "/" + disc, kept > disc * 0.95);
    }
}
