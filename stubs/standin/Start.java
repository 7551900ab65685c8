/*
 * The program's start on this machine, the host's part (not a test): Robolectric stands in for
 * the phone, with the backend stand-in, a stand-in dock and the camera stand-in, and the app is
 * opened at its launcher as a user opens it. The user's way: the launcher hands off to the first
 * screen, the dock button opens the dock picker, the Genie dock is chosen, the connection screen
 * searches, finds and connects the stand-in dock, and the dock camera screen opens. Each screen
 * reached is drawn into target/screens/<n>-<screen>.png and named on the output.
 * Run with the README's start command.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import com.galnovio.gwhome.MainActivity;
import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.photo.DeviceMedia;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

public final class Start {
    private Start() {
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = {StandInCamera.class, StandInCamera.Jpeg.class})
    public static final class Run {
        private int screens;

        @Test
        public void openTheApp() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            TestSupport.server();
            TestSupport.bluetoothOn();
            DeviceMedia.install();
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            // Connect's pulsing icons repeat forever: frames come only as the clock moves on.
            ShadowChoreographer.setPaused(true);
            StandInCamera.install(scene());
            StandInDevice dock = new StandInDevice("Genie-Dock", "00:11:22:33:44:01", false).install(app);

            Activity screen = show(Robolectric.buildActivity(MainActivity.class).setup().get());
            screen = show(next(screen, null));
            screen.findViewById(com.galnovio.wonderfiegraph.R.id.dock).performClick();
            screen = show(next(screen, null));
            ViewGroup docks = (ViewGroup) ((ViewGroup) screen.findViewById(com.galnovio.wonderfiedock.R.id.wf_dock_all_layout))
                    .getChildAt(0).findViewById(com.galnovio.wonderfiedock.R.id.wf_dock_category_layout);
            docks.getChildAt(0).performClick();
            screen = show(next(screen, null));
            screen.findViewById(com.torrodor.ui.R.id.gw_connect_wait).performClick();
            show(next(screen, dock::advertise));
        }

        /** Runs the app (and the step, every 100 ms) until the screen starts the next one, which is opened. */
        private static Activity next(Activity from, Runnable step) throws Exception {
            long end = System.currentTimeMillis() + 20000;
            while (shadowOf(from).peekNextStartedActivity() == null) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException(from.getClass().getName() + " opened no other screen");
                }
                if (step != null) {
                    step.run();
                }
                TestSupport.run(100);
            }
            Intent intent = shadowOf(from).getNextStartedActivity();
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity opened = Robolectric.buildActivity(screen, intent).setup().get();
            TestSupport.run(500);
            return opened;
        }

        /** Draws the screen into target/screens and names it. */
        private Activity show(Activity screen) throws Exception {
            View root = screen.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            File file = new File("target/screens", ++screens + "-" + screen.getClass().getName() + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen " + screens + ": " + screen.getClass().getName() + " (" + file + ")");
            return screen;
        }

        /** What the camera looks at: a beige wall with a purple square. */
        private static Bitmap scene() {
            Bitmap scene = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(scene);
            canvas.drawColor(Color.rgb(225, 210, 180));
            Paint paint = new Paint();
            paint.setColor(Color.rgb(90, 40, 110));
            canvas.drawRect(120, 80, 180, 140, paint);
            return scene;
        }
    }
}
