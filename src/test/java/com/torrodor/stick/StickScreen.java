package com.torrodor.stick;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.galnovio.wonderfie.TestSupport;
import com.torrodor.ble.BleDockManager;
import com.torrodor.ble.UpgradeInfo;
import com.torrodor.lib.Preferences;
import com.torrodor.util.ProductPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInCamera;
import standin.StandInDevice;

/** The selfie-stick screen started on a connected stand-in stick and the camera stand-in. */
final class StickScreen {
    /**
     * The stick's address. It is also handed to selectDock in UpgradeInfo's version field.
     */
    static final String ADDRESS = "00:11:22:33:44:0A";

    final StandInDevice stick;
    final ActivityController<Main> controller;
    final Main main;

    StickScreen(Bitmap picture) throws Exception {
        // Bluetooth must be on before the stick is installed and connected.
        TestSupport.bluetoothOn();
        Application app = RuntimeEnvironment.getApplication();
        ProductPrefs.saveChoiceProduct(app, "Selfie-Stick");
        stick = new StandInDevice("Stick-Robot", ADDRESS, false).install(app);
        // Connect picked the stick before opening the screen.
        Activity connect = Robolectric.buildActivity(Activity.class).setup().get();
        BleDockManager manager = new BleDockManager(connect);
        manager.initBluetooth();
        // The empty callback means frames from the stick are ignored on this first connection.
        manager.setDockCallback((id, data) -> { });
        UpgradeInfo info = new UpgradeInfo();
        info.setVersion(ADDRESS);
        info.setFileName("1");
        manager.selectDock(info, null);
        // The test fails unless the link is up within 5 s.
        assertTrue(waitFor(manager::isDockConnected, 5000));
        // The camera is installed before Main is built, so the screen opens this picture.
        StandInCamera.install(picture);
        // Videos and the preview at the scene's own size (Low), as the tests' frames expect.
        Preferences.setVideoQuality(app, 2);
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        // Gives startup work 200 ms to settle before the tests act.
        TestSupport.run(200);
    }

    /** Lets the main looper and the threads run until the condition holds (at most maxMs); whether it does. */
    static boolean waitFor(BooleanSupplier condition, long maxMs) throws InterruptedException {
        // The deadline uses wall-clock time. The condition is checked first, so a condition that
        // already holds returns at once. A false result can come up to one 50 ms round after the
        // deadline.
        long end = System.currentTimeMillis() + maxMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            TestSupport.run(50);
        }
        return true;
    }

    void click(int id) throws InterruptedException {
        main.findViewById(id).performClick();
        TestSupport.run(60);
    }

    /** The stick sends a command frame: the template with byte 3 set. */
    void command(byte[] template, int b3) throws InterruptedException {
        // copyOf pads or cuts the frame to 6 bytes and leaves the template unchanged. The byte
        // cast keeps the low 8 bits: 0x11 stays 0x11, and 256 becomes 0.
        byte[] frame = Arrays.copyOf(template, 6);
        frame[3] = (byte) b3;
        stick.notifyApp(frame);
        TestSupport.run(60);
    }

    /** The 6-byte commands the stick got since index from, as hex, whose command byte is one of cmds. */
    List<String> sent(int from, int... cmds) {
        List<String> frames = new ArrayList<>();
        // Reads the list under its own lock, so appends made under the same lock cannot interleave
        // with the copy.
        synchronized (stick.commands) {
            for (byte[] frame : stick.commands.subList(from, stick.commands.size())) {
                for (int cmd : cmds) {
                    // Byte 2 is the command byte. Masking compares it as 0..255, so byte -128
                    // matches 128.
                    if ((frame[2] & 0xff) == cmd) {
                        StringBuilder sb = new StringBuilder();
                        for (byte b : frame) {
                            // For example, bytes 0x0A, 0xFF become "0A FF".
                            sb.append(sb.length() == 0 ? "" : " ").append(String.format("%02X", b));
                        }
                        frames.add(sb.toString());
                    }
                }
            }
        }
        return frames;
    }

    /** A vertical swipe over the view, up (dy < 0) or down, quick enough to be a fling. */
    static void swipe(View view, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // The stroke is centred on the view. With dy = -100 on a 200-high view, it runs from y =
        // 150 to y = 50.
        float y = view.getHeight() / 2f - dy / 2;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five moves 10 ms apart and the up at 60 ms cover all of dy in 60 ms, which is quick
        // enough to read as a fling.
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    void close() {
        // Steps through the lifecycle in order: pause, stop, destroy.
        controller.pause().stop().destroy();
    }
}
