package com.torrodor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.torrodor.camare.ObjectTrackView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObjectTrackingTest {
    private static final int W = 640;
    private static final int H = 480;

    /**
     * A 640x480 NV21 preview frame: a lightly textured grey background and a 120 px light square
     * with a dark round centre, top-left corner at (x, y).
     */
    private static byte[] frame(int x, int y) {
        // 640 * 480 = 307200 luma bytes plus 153600 chroma bytes gives 460800.
        byte[] nv21 = new byte[W * H * 3 / 2];
        for (int row = 0; row < H; row++) {
            for (int col = 0; col < W; col++) {
                // Pixels in one 10 x 10 tile share a value from 116 to 124; the tile at column 10,
                // row 0 gives 120 + 37 % 9 - 4 = 117.
                int luma = 120 + ((col / 10) * 37 + (row / 10) * 91) % 9 - 4;
                int dx = col - x - 60;
                int dy = row - y - 60;
                if (Math.abs(dx) < 60 && Math.abs(dy) < 60) {
                    // Within the square, points less than 30 px from its centre (900 = 30²) are
                    // dark and the rest are light.
                    luma = dx * dx + dy * dy < 900 ? 40 : 230;
                }
                nv21[row * W + col] = (byte) luma;
            }
        }
        // A chroma of 128 carries no colour, so the frame is greyscale.
        java.util.Arrays.fill(nv21, W * H, nv21.length, (byte) 128);
        return nv21;
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, W, H);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** The preview shows the object at (x, y); the tracker works on it and the view redraws. */
    private static void show(CameraView camera, View view, int x, int y) throws InterruptedException {
        camera.onPreviewFrame(frame(x, y), null);
        // Real time, so the tracker has worked on the frame before the view redraws.
        Thread.sleep(80);
        view.draw(new RecordingCanvas(W, H));
    }

    @Test
    public void aBoxDraggedAroundAnObjectSteersTheDockUntilItIsFramed() throws Exception {
        ConnectedDock dock = new ConnectedDock();
        ConnectedDock.cameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
        CameraView camera = new CameraView(dock.activity);
        layout(camera);
        ObjectTrackView view = new ObjectTrackView(dock.activity, null);
        layout(view);
        view.setSettings(dock.manager);
        view.setCameraView(camera);
        view.startTracking(2);

        // The object sits left of and above the centre; a box is dragged around it.
        int x = 40;
        int y = 80;
        show(camera, view, x, y);
        // The drag runs from 10 px outside the square's top-left corner to 10 px past its
        // bottom-right: (30, 70) to (170, 210).
        touch(view, MotionEvent.ACTION_DOWN, x - 10, y - 10);
        touch(view, MotionEvent.ACTION_MOVE, x + 130, y + 130);
        touch(view, MotionEvent.ACTION_UP, x + 130, y + 130);
        int from = dock.dock.commands.size();
        for (int i = 0; i < 4; i++) {
            show(camera, view, x, y);
        }
        // Rear camera, target left of and above the framing band: key 39, one step across. (A
        // STOP may come first: right after the tracker starts, before it has found the target.)
        int[] moves = {0x11, 0x25, 0x26, 0x27, 0x28};
        List<String> frames = dock.framesSince(from, moves);
        assertEquals("05 AF 27 01 00 01", frames.get(frames.size() - 1));
        // Exactly one 0x27 frame, whatever came before it.
        assertEquals(1, frames.stream().filter(f -> f.startsWith("05 AF 27")).count());

        // The object comes into the band (centre x 248 to 392 on this screen): the dock stops,
        // and while it stays there only stops are sent (at most one per 60 ms).
        from = dock.dock.commands.size();
        int stoppedAt = -1;
        for (int i = 0; i < 20; i++) {
            x += 10;
            show(camera, view, x, y);
            if (stoppedAt < 0 && !dock.framesSince(from, moves).isEmpty()) {
                // x + 60 is the object's centre. Over the 20 steps it moves from 110 to 300 in 10
                // px steps, and the band is 320 ± 72.
                stoppedAt = x + 60;
            }
        }
        assertTrue("stopped with the object's centre at " + stoppedAt, stoppedAt >= 248 && stoppedAt <= 392);
        frames = dock.framesSince(from, moves);
        // Once the dock has stopped, every move frame must be a STOP.
        assertTrue(frames.toString(), frames.stream().allMatch(f -> f.equals("05 AF 11 00 00 00")));
        assertTrue(view.isTracking());
        view.stopTracking();
        // A frame that arrives after stopTracking must still be handled without throwing.
        camera.onPreviewFrame(frame(x, y), null);
    }
}
