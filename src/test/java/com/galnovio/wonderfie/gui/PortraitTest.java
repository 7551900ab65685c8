/*
 * Exercises the portrait cut-out screen on a synthetic 120x90 photo, then the history screen that
 * lists and deletes saved portraits. The photo is a noisy red disc of radius 25 at (60,45) over
 * alternating grey-blue bands. Strokes are given in image coordinates, and stroke maps them to
 * view coordinates through the crop rect or the render rect. paint writes the matching colour into
 * the result bitmap before each stroke. assertDiscCut scores a result by alpha inside and outside
 * the disc, ignoring a 6 px ring at the disc's edge. The activity's cutSession is read directly
 * for the undo and redo indexes.
 */
package com.galnovio.wonderfie.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.galnovio.graphlibray.view.GrabCutView;
import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.FileUtils;
import com.galnovio.wonderfiegraph.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The portrait cut-out (GrabCutActivity) on a red disc over a striped background: keep and remove
 * strokes, undo and redo, an eraser step, save; then the portrait history lists the portrait and
 * deletes it. Robolectric's canvas does not paint pixels, so each test stroke's pixels are painted
 * into the cut-out bitmap as the pen would, and the stroke is drawn on the view with the finger.
 */
@RunWith(RobolectricTestRunner.class)
public class PortraitTest {
    /**
     * These constants build the photo and also map strokes, since stroke divides the rect's width
     * by W. Changing them changes both.
     */
    private static final int W = 120, H = 90, CX = 60, CY = 45, RADIUS = 25;

    /**
     * One continuous flow: later steps depend on earlier state, such as the undo history and the
     * portrait saved before the history screen opens.
     */
    @Test
    public void strokesCutTheDiscOutAndTheHistoryListsAndDeletesIt() throws Exception {
        MediaStoreStandIn media = new MediaStoreStandIn();
        // Registered under the "media" authority before any activity runs, so deletes sent there
        // reach this provider and the final check can read its list.
        ShadowContentResolver.registerProviderInternal("media", media);
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "disc.png");
        BitmapUtils.saveAsPng(photo(), photo.getPath());
        Intent start = new Intent(RuntimeEnvironment.getApplication(), GrabCutActivity.class)
                .putExtra("filepath", photo.getPath());
        GrabCutActivity activity = Robolectric.buildActivity(GrabCutActivity.class, start).setup().get();
        GrabCutView view = (GrabCutView) activity.findViewById(R.id.grabcut_view);
        assertTrue(view.getWidth() > 0);
        View undo = activity.findViewById(R.id.undo_button), redo = activity.findViewById(R.id.redo_button);
        // Undo must not be clickable before any stroke.
        assertFalse(undo.isClickable());

        // Keep (the first tab): a cross on the disc.
        paint(view.getResultBitmap(), 0xFF00FF00, CX - 15, CY - 1, CX + 15, CY + 2);
        paint(view.getResultBitmap(), 0xFF00FF00, CX - 1, CY - 15, CX + 2, CY + 15);
        stroke(activity, view, CX - 15, CY, CX + 15, CY);
        assertTrue(undo.isClickable());
        // Copied so the snapshot stays fixed if the view's bitmap is written to later.
        Bitmap kept = view.getResultBitmap().copy(Bitmap.Config.ARGB_8888, false);

        // Remove: a frame near the edges.
        activity.findViewById(R.id.back_layout).performClick();
        Bitmap result = view.getResultBitmap();
        // Remove marks are blue and form a frame: top rows 3..5, bottom rows H-6..H-4, left
        // columns 5..7 and right columns W-8..W-6. The stroke traces the left side from (6,5) to
        // (6,H-5).
        paint(result, 0xFF0000FF, 3, 3, W - 3, 6);
        paint(result, 0xFF0000FF, 3, H - 6, W - 3, H - 3);
        paint(result, 0xFF0000FF, 5, 3, 8, H - 3);
        paint(result, 0xFF0000FF, W - 8, 3, W - 5, H - 3);
        stroke(activity, view, 6, 5, 6, H - 5);
        assertDiscCut(view.getResultBitmap());

        // Undo goes back to the first cut, redo to the second.
        undo.performClick();
        assertTrue(redo.isClickable());
        // (5,45) lies on the frame's left side, which only the second cut marks. Matching the
        // first snapshot there shows that undo restored the first cut.
        assertEquals(kept.getPixel(5, 45), view.getResultBitmap().getPixel(5, 45));
        redo.performClick();
        // Redo has returned to the newest step, so nothing is left to redo.
        assertFalse(activity.cutSession.canRedo());
        assertDiscCut(view.getResultBitmap());

        // An eraser stroke is one more step.
        int steps = activity.cutSession.getCurrentIndex();
        activity.findViewById(R.id.eraser_layout).performClick();
        // The eraser shows the matting view. The stroke is sent to that view and mapped through
        // its render rect.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.matting_view).getVisibility());
        stroke(activity, activity.findViewById(R.id.matting_view), CX - 10, CY - 10, CX + 10, CY - 10);
        assertEquals(steps + 1, activity.cutSession.getCurrentIndex());

        // Save: the portrait PNG goes back to the caller: the disc (its edge feathered) mostly
        // opaque, the background corners mostly clear.
        activity.findViewById(R.id.next_button).performClick();
        // Polls up to 50 × 100 ms for the save to finish the activity, stopping as soon as it is
        // finishing.
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
            TestSupport.run(100);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String path = shadowOf(activity).getResultIntent().getStringExtra("filepath");
        assertTrue(path.startsWith(FileUtils.getPortraitDir()));
        Bitmap portrait = BitmapFactory.decodeFile(path);
        assertEquals(W, portrait.getWidth());
        // >>> 24 takes the alpha byte without sign. (2,2) lies outside the frame, which starts at
        // 3, and must be nearly clear.
        int disc = portrait.getPixel(CX, CY) >>> 24, corner = portrait.getPixel(2, 2) >>> 24;
        assertTrue("disc " + disc + " corner " + corner, disc > 128 && corner < 40);
        // The disc's red channel is 200 ± 15 in the photo, so above 150 means the original colour
        // was kept.
        assertTrue(((portrait.getPixel(CX, CY) >> 16) & 0xff) > 150);
        // The session folder is the files directory's "grubcut" folder plus the portrait's file
        // name without ".png". It must hold files after the save.
        File session = new File(activity.getFilesDir(), "grubcut/" + new File(path).getName().replace(".png", ""));
        assertTrue(session.list().length > 0);

        // The history lists it; long press, delete, OK: the portrait and its session are gone.
        PhotoCutActivity history = Robolectric.buildActivity(PhotoCutActivity.class).setup().get();
        TestSupport.run(200);
        GridView grid = (GridView) history.findViewById(R.id.grid_view);
        assertEquals(1, grid.getAdapter().getCount());
        // The long-click listener is called directly with a null view for item 0.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        history.findViewById(101).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        // The dialog's left button confirms the delete.
        confirm.findViewById(R.id.btn_left).performClick();
        // Deletion finishes later, so the file is polled for up to 30 × 100 ms, then 200 ms more
        // before the grid and session are checked.
        for (int i = 0; i < 30 && new File(path).exists(); i++) {
            TestSupport.run(100);
        }
        TestSupport.run(200);
        assertFalse(new File(path).exists());
        // The provider receives the portrait's path as the first selection argument.
        assertTrue(media.deleted.contains(path));
        assertEquals(0, grid.getAdapter().getCount());
        // The session folder passes if it is gone or empty.
        assertEquals(0, session.exists() ? session.list().length : 0);
    }

    /** Save feathers only the cut's edge, by a few pixels: a cut square stays opaque, the rest clear. */
    @Test
    public void theSavedCutIsOpaqueInsideAndClearOutside() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "disc.png");
        BitmapUtils.saveAsPng(photo(), photo.getPath());
        Intent start = new Intent(RuntimeEnvironment.getApplication(), GrabCutActivity.class).putExtra("filepath", photo.getPath());
        // The activity is built only to reach the view's cutForeground; no strokes are made.
        GrabCutView view = (GrabCutView) Robolectric.buildActivity(GrabCutActivity.class, start).setup().get()
                .findViewById(R.id.grabcut_view);
        // The cut mask is an opaque 50x50 square around the centre, with the rest fully
        // transparent.
        Bitmap cut = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        paint(cut, 0xFFFF0000, CX - RADIUS, CY - RADIUS, CX + RADIUS, CY + RADIUS);
        Bitmap portrait = view.cutForeground(cut, photo.getPath());
        // paint's right bound is exclusive, so x = CX+RADIUS is the first column outside the
        // square. Full alpha 4 px inside, zero 4 px outside and a partial value at that column
        // show that the feathering stays within a few pixels of the edge.
        assertEquals(255, portrait.getPixel(CX + RADIUS - 4, CY) >>> 24);
        assertEquals(0, portrait.getPixel(CX + RADIUS + 4, CY) >>> 24);
        int edge = portrait.getPixel(CX + RADIUS, CY) >>> 24;
        assertTrue("edge " + edge, edge > 0 && edge < 255);
    }

    /** A finger stroke on the view between two image points (GrabCutView's crop rect, or the
     * matting view's render rect), then a wait for the cut. */
    private static void stroke(Activity activity, View view, int x1, int y1, int x2, int y2) throws Exception {
        // The view must be a GrabCutView or a MattingView; any other view fails the cast.
        Rect rect = view instanceof GrabCutView ? ((GrabCutView) view).getCropRect()
                : ((com.galnovio.graphlibray.view.MattingView) view).getRenderRect();
        // The rect's width covers W image pixels. For example, a rect 240 px wide gives scale 2,
        // so image x 6 maps to rect.left + 12.
        float scale = (float) rect.width() / W;
        long t = SystemClock.uptimeMillis();
        float ax = rect.left + x1 * scale, ay = rect.top + y1 * scale;
        float bx = rect.left + x2 * scale, by = rect.top + y2 * scale;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, ax, ay, 0));
        // Four moves at equal quarter steps from the start point to the end point.
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    ax + (bx - ax) * i / 4, ay + (by - ay) * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, bx, by, 0));
        // Waits for the cut the stroke starts before the caller reads the result.
        TestSupport.run(1500);
    }

    /** The phone's media store, as far as the app uses it here: it notes the pictures deleted. */
    static final class MediaStoreStandIn extends ContentProvider {
        /**
         * Paths passed to delete, in call order.
         */
        final List<String> deleted = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public synchronized int delete(Uri uri, String selection, String[] args) {
            // Records the first selection argument, which the test compares with the portrait's
            // path. It reports one row deleted.
            deleted.add(args[0]);
            return 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A null cursor: this provider answers no queries.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void assertDiscCut(Bitmap result) {
        // Pixels within RADIUS-3 count toward the disc and must be fully opaque. Pixels beyond
        // RADIUS+3 count toward the background and must be fully clear. The ring between them is
        // not scored.
        int disc = 0, kept = 0, background = 0, cleared = 0;
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int pixel = result.getPixel(x, y);
                if (inDisc(x, y, RADIUS - 3)) {
                    disc++;
                    kept += pixel >>> 24 == 255 ? 1 : 0;
                } else if (!inDisc(x, y, RADIUS + 3)) {
                    background++;
                    cleared += pixel >>> 24 == 0 ? 1 : 0;
                }
            }
        }
        // More than 95 % of each region must match, so a few stray pixels do not fail the check.
        assertTrue("disc kept " + kept + "/" + disc, kept > disc * 0.95);
        assertTrue("background cleared " + cleared + "/" + background, cleared > background * 0.95);
    }

    private static Bitmap photo() {
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        // A linear congruential generator with a fixed seed gives the same photo on every run. The
        // mask keeps the seed to 31 bits, so seed >> 16 is non-negative, % 31 gives 0..30, and the
        // noise is -15..15.
        long seed = 12345;
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                seed = (seed * 1103515245 + 12345) & 0x7fffffff;
                int noise = (int) (seed >> 16) % 31 - 15;
                int r, g, b;
                if (inDisc(x, y, RADIUS)) {
                    r = 200; g = 40; b = 35;
                } else if ((y / 4) % 2 == 0) {
                    r = 100; g = 115; b = 140;
                } else {
                    r = 60; g = 70; b = 95;
                }
                // Channels stay within 20..215 (35-15 to 200+15), so no value spills into the
                // neighbouring byte.
                bitmap.setPixel(x, y, 0xFF000000 | (r + noise) << 16 | (g + noise) << 8 | (b + noise));
            }
        }
        return bitmap;
    }

    private static boolean inDisc(int x, int y, int radius) {
        // Inclusive: pixels exactly at the radius count as inside.
        return (x - CX) * (x - CX) + (y - CY) * (y - CY) <= radius * radius;
    }

    private static void paint(Bitmap bitmap, int color, int left, int top, int right, int bottom) {
        // right and bottom are exclusive, and the bounds are not checked against the bitmap's
        // size.
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                bitmap.setPixel(x, y, color);
            }
        }
    }
}
