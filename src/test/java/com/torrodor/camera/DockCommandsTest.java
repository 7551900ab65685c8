/*
 * Drives the dock through the camera-side handlers and checks the exact frames it receives. Each
 * test builds a ConnectedDock and notes the size of the command list. It then triggers
 * ShutterHandler, DockHandler or remote key presses and compares framesSince, filtered to chosen
 * command bytes, with expected hex strings. Listener callbacks go into the shared events list,
 * which the test polls. idle advances main-looper time only, while TestSupport.run and
 * Thread.sleep give time to work that runs elsewhere.
 */
package com.torrodor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import com.galnovio.wonderfie.TestSupport;
import com.torrodor.camera.focus.DockHandler;
import com.torrodor.camera.focus.ShutterHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DockCommandsTest {
    /**
     * Frames are written the way ConnectedDock.hex renders them; the third byte is the command
     * byte that framesSince filters on.
     */
    private static final String STOP = "05 AF 11 00 00 00";
    private static final String LEFT = "05 AF 22 00 02 02";
    private static final String RIGHT = "05 AF 24 00 02 02";
    private static final String STEP = "05 AF 25 01 00 01";

    /**
     * The list is synchronized because the shutter countdown reports from a timer thread while the
     * test thread polls the list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Moves only the main looper's clock forward by millis, running whatever falls due in that
     * span.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void theTimedSweepHoldsStepsAndReversesTheDock() throws Exception {
        ConnectedDock dock = new ConnectedDock();
        ConnectedDock.cameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
        ShutterHandler sweep = new ShutterHandler();
        sweep.setController(dock.manager);
        sweep.setCameraView(new CameraView(dock.activity));
        sweep.setListener(new ShutterHandler.ShutterListener() {
            public void onSequenceFinished() {
                events.add("finished");
            }

            public void onFocusLockChanged(boolean shouldLock) {
                events.add("lock " + shouldLock);
            }
        });
        // This index is taken before the sweep starts, so only the sweep's frames are compared.
        int from = dock.dock.commands.size();
        sweep.startShutterTimer();
        // A ten-tick countdown on a timer thread, about nine seconds.
        for (int i = 0; i < 120 && !events.contains("lock true"); i++) {
            Thread.sleep(100);
        }
        // At this point only the lock has been reported; finished must not have come yet.
        assertEquals(List.of("lock true"), events);
        // Four rounds of step, stop and reversal, then the next round reverses the other way.
        idle(53000);
        // 0x11 is the command byte of STOP, 0x22 of LEFT, 0x24 of RIGHT and 0x25 of STEP; 0x27 is
        // the sweep's first frame.
        int[] cmds = {0x11, 0x22, 0x24, 0x25, 0x27};
        // The expected frames are the 0x27 frame and a STOP, then four rounds of STEP, STOP, LEFT,
        // then STOP, STEP, STOP, RIGHT: 2 + 12 + 4 = 18 frames in that order.
        List<String> expected = new ArrayList<>(List.of("05 AF 27 00 02 01", STOP));
        for (int i = 0; i < 4; i++) {
            expected.addAll(List.of(STEP, STOP, LEFT));
        }
        expected.addAll(List.of(STOP, STEP, STOP, RIGHT));
        assertEquals(expected, dock.framesSince(from, cmds));

        // A fresh start index means the next check sees only frames sent after message 0.
        from = dock.dock.commands.size();
        // Message 0 must lead, within 30 s of looper time, to exactly one STOP, followed by the
        // finished and unlock callbacks.
        sweep.sendMessage(sweep.obtainMessage(0));
        idle(30000);
        assertEquals(List.of(STOP), dock.framesSince(from, cmds));
        assertEquals(List.of("lock true", "finished", "lock false"), events);
    }

    @Test
    public void theDockModeFollowsTheCameraFacing() throws Exception {
        ConnectedDock dock = new ConnectedDock();
        DockHandler handler = new DockHandler();
        handler.setController(dock.manager);
        handler.setCameraView(new CameraView(dock.activity));
        handler.setListener(new DockHandler.DockListener() {
            public void onDockTimeout() {
                events.add("timeout");
            }

            public void onDockChanged(boolean result) {
                events.add("changed " + result);
            }
        });
        // Each case gives a camera facing, a dockMode and the single 0x31 frame expected. Facing 1
        // (front) with mode 2 expects 31 01, and facing 0 (back) with mode 1 expects 31 02.
        String[][] cases = {{"1", "2", "05 AF 31 01 00 00"}, {"0", "1", "05 AF 31 02 00 00"}};
        for (String[] c : cases) {
            ConnectedDock.cameraFacing(Integer.parseInt(c[0]));
            dock.manager.dockMode = Integer.parseInt(c[1]);
            // Clearing the list per case makes the poll below wait for this case's first callback.
            events.clear();
            int from = dock.dock.commands.size();
            handler.startDockTimer();
            // The test runs at most 40 steps of 50 ms, 2 s in all, and ends at the first event.
            for (int i = 0; i < 40 && events.isEmpty(); i++) {
                TestSupport.run(50);
            }
            assertEquals(List.of("changed false"), events);
            assertEquals(List.of(c[2]), dock.framesSince(from, 0x31));
            // After another 2.6 s of looper time, a second callback must report true.
            idle(2600);
            assertEquals(List.of("changed false", "changed true"), events);
        }
    }

    @Test
    public void remoteKeysTurnTheDockMirroredForTheFrontCamera() throws Exception {
        ConnectedDock dock = new ConnectedDock();
        final ShutterController shutter = new ShutterController(dock.manager, new CameraView(dock.activity), null, null);
        // This replaces ConnectedDock's empty callback; ids 70 to 78, nine values, go to setMode,
        // one id for each of the nine keys pressed below.
        dock.manager.setRemoteStatusCallback((id, data) -> {
            if (id >= 70 && id <= 78) {
                shutter.setMode(id);
            }
        });
        // The filter leaves out the STOP and STEP command bytes, so only the movement and status
        // frames are compared.
        int[] cmds = {0x22, 0x24, 0x26, 0x28, 0x29};
        String fastLeft = "05 AF 22 00 02 03";
        String fastRight = "05 AF 24 00 02 03";
        String slowLeft = "05 AF 26 00 02 01";
        String slowRight = "05 AF 28 00 02 01";
        String status = "05 AF 29 00 00 00";
        for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            ConnectedDock.cameraFacing(facing);
            int from = dock.dock.commands.size();
            // Keys 0 to 8 are pressed with a 60 ms run after each.
            for (int key = 0; key <= 8; key++) {
                dock.remote.pressKey(key);
                TestSupport.run(60);
            }
            // The nine presses yield seven filtered frames. With the front camera, each left and
            // right pair comes in the reverse order, and the status frame stays last.
            List<String> expected = facing == Camera.CameraInfo.CAMERA_FACING_BACK
                    ? List.of(RIGHT, LEFT, fastRight, fastLeft, slowRight, slowLeft, status)
                    : List.of(LEFT, RIGHT, fastLeft, fastRight, slowLeft, slowRight, status);
            assertEquals(expected, dock.framesSince(from, cmds));
        }
    }
}
