package com.torrodor.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galnovio.wonderfie.util.FileUtils;

import java.io.File;
import java.time.Duration;

import org.robolectric.Robolectric;

/** A screen with the camera preview and a countdown text, for tests on the camera stand-in. */
public final class CameraScreen {
    /**
     * setup() takes the activity through create, start and resume, so the content view set below
     * belongs to a resumed activity.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final CameraView cameraView = new CameraView(activity);
    public final TextView countdown = new TextView(activity);
    public final FrameLayout root = new FrameLayout(activity);

    public CameraScreen() {
        root.addView(cameraView);
        root.addView(countdown);
        activity.setContentView(root);
    }

    /** A lightly textured beige picture with a dark purple square at (x, y). */
    public static Bitmap picture(int w, int h, int x, int y, int size) {
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            // The texture d runs from -4 to 4. For column 1 and row 0, d = 37 % 9 - 4 = -3, so
            // that pixel is (212, 197, 167).
            int d = ((i % w) * 37 + (i / w) * 91) % 9 - 4;
            // The square covers columns x to x + size - 1 and rows y to y + size - 1. picture(320,
            // 240, 100, 60, 80) gives columns 100-179 and rows 60-139.
            boolean square = i % w >= x && i % w < x + size && i / w >= y && i / w < y + size;
            px[i] = square ? Color.rgb(160, 40, 60) : Color.rgb(215 + d, 200 + d, 170 + d);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(px, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /** True if the colour is near the square's (purple) or, for false, the background's (beige). */
    public static boolean isSquare(int color, boolean square) {
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        // A tolerance of 30 per channel leaves room beyond the ±4 texture for colours that shift
        // when a picture is saved and decoded. The two references differ by 55 in red and 160 in
        // green, so no colour passes both tests.
        return square ? Math.abs(r - 160) < 30 && Math.abs(g - 40) < 30 && Math.abs(b - 60) < 30
                : Math.abs(r - 215) < 30 && Math.abs(g - 200) < 30 && Math.abs(b - 170) < 30;
    }

    /** The pictures in the camera folder, which the gallery lists. */
    public static File[] photos() {
        // listFiles returns null, not an empty array, when the folder does not exist.
        return new File(FileUtils.getCameraPhotoDir()).listFiles();
    }

    /** Runs the main looper for about the given time on its clock, letting background threads work. */
    public static void idle(long millis) throws InterruptedException {
        // Each pass advances the looper clock by 50 ms, so millis rounds up to a multiple of 50;
        // 120 gives three passes, or 150 ms. The 10 ms of real sleep gives other threads time to
        // run.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
