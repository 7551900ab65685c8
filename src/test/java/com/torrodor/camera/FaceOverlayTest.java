/*
 * Checks the face overlay views by laying them out, drawing them onto a RecordingCanvas and
 * comparing the recorded rectangles and colours exactly. Camera faces arrive in a -1000..1000
 * space that is scaled to view pixels and mirrored for the front camera. Software-detected boxes
 * come from FaceUtil on a bundled photo and are scaled from preview size to view size. UFOFaceView
 * has no setters, so its fields are filled by reflection. Its automatic picture-taking is driven
 * by repeated draws and by advancing the main looper's clock.
 */
package com.torrodor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.graphlibray.FilterManager;
import com.iflytek.facedemo.util.FaceRect;
import com.iflytek.facedemo.util.FaceUtil;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaceOverlayTest {
    /**
     * JUnit builds a new test instance per test, so every test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Lays the view out at this size and draws it. */
    static RecordingCanvas draw(View view, int width, int height) {
        // EXACTLY specs force the view to the given size, so the coordinate maps below depend only
        // on width and height.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        RecordingCanvas canvas = new RecordingCanvas(width, height);
        view.draw(canvas);
        return canvas;
    }

    private static Camera.Face face(int left, int top, int right, int bottom) {
        Camera.Face face = new Camera.Face();
        face.rect = new Rect(left, top, right, bottom);
        face.score = 100;
        return face;
    }

    /** Just this box was drawn, in this colour. */
    private static void assertBox(RecordingCanvas drawn, Rect box, int color) {
        // Both lists must equal single-element lists, so any extra rectangle or colour drawn fails
        // the check.
        assertEquals(List.of(new RectF(box)), drawn.rects);
        assertEquals(List.of(color), drawn.colors);
    }

    @Test
    public void hardwareAndSoftwareOverlaysDrawTheFacesFound() throws Exception {
        // Hardware detection: face space -1000..1000 over a 400x300 view.
        FaceView faceView = new FaceView(activity);
        // Worked map for a 400x300 view: x = (-500+1000)*400/2000 = 100 and (0+1000)*400/2000 =
        // 200. Likewise y = (-600+1000)*300/2000 = 60 and (200+1000)*300/2000 = 180.
        faceView.showFaces(new Camera.Face[] {face(-500, -600, 0, 200)}, false);
        assertBox(draw(faceView, 400, 300), new Rect(100, 60, 200, 180), Color.GREEN);
        faceView.clear();
        assertTrue(draw(faceView, 400, 300).rects.isEmpty());
        // The front camera's preview is mirrored, and so are the faces drawn over it.
        faceView.showFaces(new Camera.Face[] {face(-500, -600, 0, 200)}, false);
        // Following a view whose facing is 1 mirrors x: 400-200 = 200 and 400-100 = 300, while y
        // is unchanged.
        faceView.follow(null, new CameraView(activity) {
            @Override
            public int getCameraFacing() {
                return 1;
            }
        });
        assertBox(draw(faceView, 400, 300), new Rect(200, 60, 300, 180), Color.GREEN);
        faceView.clear();

        StickFaceView stickFaceView = new StickFaceView(activity);
        // face(0, 0, 500, 500) maps to x 200..300 and y 150..225. updateFaces draws it white,
        // while setFaces with true draws the same box green.
        stickFaceView.updateFaces(new Camera.Face[] {face(0, 0, 500, 500)}, false);
        assertBox(draw(stickFaceView, 400, 300), new Rect(200, 150, 300, 225), Color.WHITE);
        stickFaceView.setFaces(new Camera.Face[] {face(0, 0, 500, 500)}, true);
        assertBox(draw(stickFaceView, 400, 300), new Rect(200, 150, 300, 225), Color.GREEN);

        // Software detection on a photo with a face (160x160), shown on a view twice that size.
        FaceRect[] found = FaceUtil.detectFaces(activity, astronaut());
        assertEquals(1, found.length);
        Rect face = found[0].bound;
        // The detected box is only loosely checked: it must contain (65, 55) and be wider than 35
        // px.
        assertTrue(face.toString(), face.contains(65, 55) && face.width() > 35);
        Rect[] rects = {found[0].bound};
        FaceSurfaceView surfaceView = new FaceSurfaceView(activity);
        // A 160x160 preview drawn on a 320x320 view doubles every coordinate.
        surfaceView.setPreviewSize(160, 160);
        surfaceView.showFaces(rects, false, false);
        assertBox(draw(surfaceView, 320, 320), new Rect(face.left * 2, face.top * 2, face.right * 2, face.bottom * 2), Color.GREEN);

        // The front camera's frames are mirrored.
        StickFaceSurfaceView stickSurface = new StickFaceSurfaceView(activity);
        stickSurface.setPreviewSize(160, 160);
        stickSurface.setFaces(rects, true, false);
        // Mirroring takes 160 minus each x before doubling, e.g. left 50 and right 90 give
        // 70..110, then 140..220.
        assertBox(draw(stickSurface, 320, 320),
                new Rect((160 - face.right) * 2, face.top * 2, (160 - face.left) * 2, face.bottom * 2), Color.WHITE);
    }

    private static void set(Object target, String field, Object value) throws Exception {
        // Reads UFOFaceView's declared fields, so each name must match a field there or
        // getDeclaredField throws NoSuchFieldException.
        Field f = UFOFaceView.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    @Test
    public void aSteadyFaceOrAFaceOnTheSightTakesAPicture() throws Exception {
        final int[] shots = {0};
        CameraView cameraView = new CameraView(activity) {
            @Override
            public void takePicture() {
                shots[0]++;
            }
        };
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Width is the longer screen side and height the shorter, so the view is laid out in
        // landscape.
        int width = Math.max(metrics.widthPixels, metrics.heightPixels);
        int height = Math.min(metrics.widthPixels, metrics.heightPixels);
        TextView countText = new TextView(activity);
        // The count text starts GONE, and frame mode must show it and hide it again.
        countText.setVisibility(View.GONE);
        for (int mode : new int[] {10, 30}) {
            // The overlay has no setters; its screen fills these fields.
            UFOFaceView view = new UFOFaceView(activity, null);
            set(view, "cameraView", cameraView);
            set(view, "countText", countText);
            set(view, "hintImage", new ImageView(activity));
            set(view, "faceDetectEnabled", true);
            set(view, "mode", mode);
            // The shot counter is reset for each mode.
            shots[0] = 0;
            if (mode == 10) {
                // Launch mode: the face box is drawn, and a face that stays still for more than ten
                // frames is shot half a second later.
                set(view, "faces", new Camera.Face[] {face(-200, -200, 200, 200)});
                // In launch mode, ten draws each show one red box. A further second of idling
                // takes no picture. The eleventh draw triggers the shot, which lands within the
                // next 600 ms.
                for (int i = 0; i < 10; i++) {
                    RecordingCanvas drawn = draw(view, width, height);
                    assertEquals(1, drawn.rects.size());
                    assertEquals((Integer) Color.RED, drawn.colors.get(0));
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                assertEquals(0, shots[0]);
                draw(view, width, height);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
                assertEquals(1, shots[0]);
            } else {
                // Frame mode with a 3 s timer: the sight is 300 px wide around (width / 2,
                // height / 2 - 80 dp). A face away from it does nothing; a face on it counts down
                // 3, 2, 1 and shoots.
                set(view, "timerSeconds", 3);
                // The sight is 300 px square, centred at width/2 and at height/2 shifted up by 80
                // dp.
                Rect sight = new Rect();
                sight.set(width / 2 - 150, height / 2 - 150 - (int) (80 * metrics.density),
                        width / 2 + 150, height / 2 + 150 - (int) (80 * metrics.density));
                // Converts the sight's centre from pixels into face space as (pixel - half size) *
                // 2000 / size. For example, with height 480 and density 1 the centre y is 160, so
                // y = (160-240)*2000/480 = -333.
                int x = (sight.centerX() - width / 2) * 2000 / width;
                int y = (sight.centerY() - height / 2) * 2000 / height;
                set(view, "faces", new Camera.Face[] {face(600, 600, 900, 900)});
                // A face at 600..900 in face space lies off the sight, so five seconds pass with
                // no picture and no countdown.
                draw(view, width, height);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
                assertEquals(0, shots[0]);
                assertNotEquals(View.VISIBLE, countText.getVisibility());

                set(view, "faces", new Camera.Face[] {face(x - 150, y - 150, x + 150, y + 150)});
                // A 300-wide face around the sight's centre starts the countdown. After 1.3 s it
                // shows "3", after one more second "2", and two seconds later one picture is taken
                // and the text is GONE.
                draw(view, width, height);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
                assertEquals(View.VISIBLE, countText.getVisibility());
                assertEquals("3", countText.getText().toString());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                assertEquals("2", countText.getText().toString());
                assertEquals(0, shots[0]);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                assertEquals(1, shots[0]);
                assertEquals(View.GONE, countText.getVisibility());
            }
        }
    }

    @Test
    public void noFaceInViewDrawsNothingAndTakesNoPicture() throws Exception {
        final int[] shots = {0};
        CameraView cameraView = new CameraView(activity) {
            @Override
            public void takePicture() {
                shots[0]++;
            }
        };
        // Both modes get an empty face array and twelve draws, more than launch mode's ten frames.
        // Nothing may be drawn, and five seconds of idling must take no picture.
        for (int mode : new int[] {10, 30}) {
            UFOFaceView view = new UFOFaceView(activity, null);
            set(view, "cameraView", cameraView);
            set(view, "countText", new TextView(activity));
            set(view, "hintImage", new ImageView(activity));
            set(view, "faceDetectEnabled", true);
            set(view, "mode", mode);
            // The camera reports an empty array once the face has left the frame.
            set(view, "faces", new Camera.Face[0]);
            for (int i = 0; i < 12; i++) {
                assertTrue(draw(view, 800, 480).rects.isEmpty());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertEquals(0, shots[0]);
        }
    }

    /** The test picture: a crop of scikit-image's astronaut photo, her face near (65, 55). */
    private static Bitmap astronaut() throws Exception {
        // loadNativeLibs is called before any OpenCV call below.
        FilterManager.getInstance().loadNativeLibs();
        byte[] png;
        try (InputStream in = FaceOverlayTest.class.getResourceAsStream("/faces/astronaut.png")) {
            png = in.readAllBytes();
        }
        // imdecode yields BGR, but an ARGB_8888 Bitmap is filled from an RGBA Mat by matToBitmap,
        // hence the conversion.
        Mat bgr = Imgcodecs.imdecode(new MatOfByte(png), Imgcodecs.IMREAD_COLOR);
        Mat rgba = new Mat();
        Imgproc.cvtColor(bgr, rgba, Imgproc.COLOR_BGR2RGBA);
        Bitmap bitmap = Bitmap.createBitmap(rgba.cols(), rgba.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(rgba, bitmap);
        return bitmap;
    }
}
