/*
 * Overlays camera face-detection results with a draggable square sight and fires the shutter when
 * a face holds still. In launch mode it follows the widest face's centre across frames and starts
 * a countdown once that centre stays within 30 dp of the first recorded point. In frame mode it
 * starts the countdown when the widest face's centre comes near the sight, and cancels it when the
 * face moves away. The countdown either shoots after 500 ms or runs a CountDownTimer that updates
 * countText and the shutter controller, and then shoots through cameraView. The counting and
 * frozen flags are shared by drawing, touch and the posted tasks, all on the UI thread's Handler.
 */
package com.torrodor.camera;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrodor.animation.ViewAnimations;
import com.torrodor.capture.ShutterController;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

public class UFOFaceView extends View {
    /**
     * Distances in dp, scaled by metrics.density when used. The gap between the start and cancel
     * distances keeps a face hovering near the edge from starting and stopping the countdown on
     * alternate frames.
     */
    private static final int ON_TARGET_DISTANCE = 20;
    private static final int OFF_TARGET_DISTANCE = 30;
    /**
     * Values of mode: onDraw only handles these two, so with the initial -1 nothing is drawn.
     */
    private static final int FACEVIEW_LAUNCH = 10;
    private static final int FACEVIEW_FRAME = 30;
    /**
     * Compared both with rotation and with the camera id; camera id 0 takes the unmirrored face
     * mapping.
     */
    private static final int FACEVIEW_NORMAL = 0;
    private static final int FACEVIEW_RIGHT = 270;
    private int mode = -1;
    private boolean counting = false;
    /**
     * Raw Camera.Face results, whose rects lie in the camera's -1000..1000 coordinate space.
     */
    private Camera.Face[] faces;
    private ArrayList<Camera.Face> sortedFaces;
    private Paint facePaint, sightPaint;
    private Matrix faceMatrix;
    private DisplayMetrics metrics;
    private Handler handler = new Handler();
    private CountDownTimer countDownTimer;
    private ImageView hintImage;
    private int rotation = 0;
    private long lastTriggerTime = 0;
    private RectF mappedFaceRect;
    /**
     * The sight's 300 by 300 px hit and draw area in view pixels. Touch moves it, and the sight
     * bitmaps are centred on it.
     */
    private Rect leftSightRect;
    private RectF faceRect;
    private RectF lastFaceRect;
    private int longSide;
    private int shortSide;
    /**
     * Horizontal limits in view pixels. A mapped face that reaches either limit is not outlined.
     */
    private int leftBound, rightBound;
    private boolean faceDetectEnabled;
    private Paint centerPaint;
    /**
     * Mapped centres of the widest face, one per launch-mode frame since the last clear. The list
     * is only cleared, never trimmed, so its first point stays the reference.
     */
    private ArrayList<PointF> trail = new ArrayList<>();

    private boolean onTarget = false;
    private ShutterController shutterController;
    private float scale = 1f;
    private int timerSeconds = 0;
    /**
     * Holds an entry only while a drag that began inside the sight is in progress; while it is
     * non-empty drawFrame draws the smaller, faded sight.
     */
    private SparseArray<Rect> pointerRects = new SparseArray<Rect>(1);
    private int shiftY;
    private int shiftX;
    /**
     * Set true by cancelCountdown and false when the countdown task starts; decides which branch
     * drawFrame takes.
     */
    private boolean frozen = false;
    private Bitmap redSight = null;
    private Bitmap blueSight = null;
    private Bitmap scaledBlueSight = null;
    private final double sightScale = 0.9;
    /**
     * 153 of 255 gives about 60% opacity for the sight drawn during a drag.
     */
    private final int sightAlpha = 153;
    private ObjectAnimator fadeInAnimator = null;
    private ObjectAnimator fadeOutAnimator = null;
    private TextView countText;
    /**
     * Side of the red square drawn during a countdown; updated to the width of the last in-bounds
     * face outlined in frame mode.
     */
    private int sightSize = 100;
    private CameraView cameraView;
    private boolean paused;
    /**
     * Blue sight width in pixels; when non-zero it sets the start and cancel distances in
     * updateSightState.
     */
    private int sightWidth=0;

    public UFOFaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Bitmaps load before geometry because loadSights also sets sightWidth and the scaled
        // sight.
        loadSights(context);
        initGeometry(context);
    }

    public UFOFaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadSights(context);
        initGeometry(context);
    }

    private Bitmap loadAsset(Context context, String fileName) {
        Bitmap bitmap = null;
        AssetManager assetManager = context.getAssets();
        InputStream input;
        try {
            input = assetManager.open(fileName);
            BitmapFactory.Options options = new BitmapFactory.Options();


            TypedValue value = new TypedValue();
            // assets are decoded as 240 dpi images
            value.density = 240;
            if (options.inDensity == 0) {
                // TypedValue.DENSITY_DEFAULT is 0 and DENSITY_NONE is 0xFFFF, so 240 takes the
                // second branch and is used as the source density.
                if (value.density == TypedValue.DENSITY_DEFAULT) {
                    options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
                } else if (value.density != TypedValue.DENSITY_NONE) {
                    options.inDensity = value.density;
                }
            }

            if (options.inTargetDensity == 0) {
                DisplayMetrics dm = getResources().getDisplayMetrics();
                options.inTargetDensity = dm.densityDpi;
            }
            bitmap = BitmapFactory.decodeStream(input, null, options);
        } catch (IOException ex) {

        }
        // Null when the asset cannot be opened or decoded; loadSights uses that to try a second
        // asset path.
        return bitmap;
    }


    private void initGeometry(Context context) {
        metrics = CameraHelper.getDisplayMetrics(context);
        // Short and long sides are taken regardless of orientation, so the geometry below treats
        // the view as landscape: x runs along the long side.
        shortSide = metrics.heightPixels > metrics.widthPixels ? metrics.widthPixels : metrics.heightPixels;
        longSide = metrics.heightPixels < metrics.widthPixels ? metrics.widthPixels : metrics.heightPixels;
        faceDetectEnabled = false;

        facePaint = new Paint();
        facePaint.setColor(Color.RED);
        facePaint.setStyle(Style.STROKE);
        facePaint.setStrokeWidth(5 * metrics.density);

        centerPaint = new Paint();
        centerPaint.setColor(Color.RED);
        centerPaint.setStrokeWidth(5 * metrics.density);
        centerPaint.setStyle(Style.STROKE);

        sightPaint = new Paint();
        sightPaint.setAlpha(sightAlpha);

        mappedFaceRect = new RectF();

        leftSightRect = new Rect();
        faceRect = new RectF();
        lastFaceRect = new RectF();

        // Example with shortSide 1080 and density 3: 1080*16/9 is 1920 in integer arithmetic,
        // minus 1436.4 gives 483.6, cast to 483 and divided by 3 gives 161, plus 3 gives 164. On a
        // 1920 px long side leftBound is 164 and rightBound is 1920 - 328 = 1592.
        int clearWidth = (int) (1.0f * metrics.density) + (int) (shortSide * 16 / 9 - shortSide * 1.33f) / 3;

        leftBound = clearWidth * 1;
        rightBound = longSide - clearWidth * 2;


        int bottom;
        int right;
        int top;
        int left;

        int centerX = longSide / 2;
        int centerY = shortSide / 2;

        // The sight starts as a 300 px square around the screen centre, shifted by rotation. For
        // rotation 0 on a 1920 by 1080 screen at density 3 the offset is 240 px, giving (810, 150,
        // 1110, 450).
        if (rotation == FACEVIEW_NORMAL) {
            int offset = (int) (80 * metrics.density);
            left = centerX - 150;
            top = centerY - 150 - offset;
            right = centerX + 150;
            bottom = centerY + 150 - offset;
        } else if (rotation == 180) {
            int offset = (int) (80 * metrics.density);
            left = centerX - 150;
            top = centerY - 150 + offset;
            right = centerX + 150;
            bottom = centerY + 150 + offset;
        } else if (rotation == FACEVIEW_RIGHT) {
            int offset = (int) (150 * metrics.density);
            left = centerX - 150 - offset;
            top = centerY - 150;
            right = centerX + 150 - offset;
            bottom = centerY + 150;
        } else {
            left = centerX - 150;
            top = centerY - 150;
            right = centerX + 150;
            bottom = centerY + 150;
        }

        leftSightRect.set(left, top, right, bottom);

    }

    private void scaleSight(Bitmap sight) {
        // A 90% copy of the blue sight, drawn while the user drags it.
        scaledBlueSight = Bitmap.createScaledBitmap(sight, (int) (sight.getWidth() * sightScale), (int) (sight.getHeight() * sightScale), true);
    }

    private void drawFrame(Canvas canvas) {
        // When not frozen, nothing is drawn: face data only feeds updateSightState, which may
        // start or cancel the countdown.
        if (!frozen) {
            canvas.drawColor(Color.TRANSPARENT);
            faceMatrix = new Matrix();
            {
                if (faceDetectEnabled) {
                    if (faces != null) {
                        setupFaceMatrix(faceMatrix, getWidth(), getHeight());
                        sortedFaces = new ArrayList<Camera.Face>();
                        for (int i = 0; i < faces.length; i++) {
                            Camera.Face currentFace = faces[i];
                            sortedFaces.add(currentFace);
                        }
                        // Orders faces widest first, so index 0 is the largest face that
                        // updateSightState measures.
                        Collections.sort(sortedFaces, new java.util.Comparator() {
                            public int compare(Object o1, Object o2) {
                                return ((Camera.Face) o2).rect.width() - ((Camera.Face) o1).rect.width();
                            }
                        });
                        // With a faces array of length zero, updateSightState returns without
                        // changing anything.
                        updateSightState();
                    }
                } else {
                    cancelCountdown();
                }

            }
        } else {
            if (counting) {
                // draw red sight with a square of the face size
                int width = redSight.getWidth() / 2;
                int height = redSight.getHeight() / 2;
                // The rect is 300 px wide, so left - (w/2 - 150) equals centerX - w/2. A 400 px
                // bitmap is drawn 50 px left of and above the rect, centred on it.
                canvas.drawBitmap(redSight, leftSightRect.left - (width - 150), leftSightRect.top - (height - 150), null);
                // A sightSize square centred in the sight shows how big the tracked face was.
                canvas.drawRect(leftSightRect.centerX() - sightSize / 2, leftSightRect.centerY() - sightSize / 2, leftSightRect.centerX() + sightSize / 2, leftSightRect.centerY() + sightSize / 2, centerPaint);
                onTarget = false;
            } else {
                // draw blue sight
                if (pointerRects.size() > 0) {
                    // scaling
                    int width = scaledBlueSight.getWidth() / 2;
                    int height = scaledBlueSight.getHeight() / 2;
                    // While dragging, onTarget is false, so face outlines and sight checks are
                    // skipped until the finger lifts.
                    canvas.drawBitmap(scaledBlueSight, leftSightRect.left - (width - 150), leftSightRect.top - (height - 150), sightPaint);
                    onTarget = false;
                } else {
                    int width = blueSight.getWidth() / 2;
                    int height = blueSight.getHeight() / 2;
                    canvas.drawBitmap(blueSight, leftSightRect.left - (width - 150), leftSightRect.top - (height - 150), null);
                    onTarget = true;
                }

            }

            // Face outlines and the sight check only run with the full-size blue sight showing and
            // the view not paused.
            if (!paused && onTarget) {
                faceMatrix = new Matrix();
                {
                    if (faceDetectEnabled) {
                        if (faces != null) {
                            setupFaceMatrix(faceMatrix, getWidth(), getHeight());
                            sortedFaces = new ArrayList<Camera.Face>();
                            for (int i = 0; i < faces.length; i++) {
                                Camera.Face currentFace = faces[i];
                                sortedFaces.add(currentFace);
                                if (cameraView.getCameraId() == FACEVIEW_NORMAL) {
                                    mappedFaceRect.set(currentFace.rect.centerX() - currentFace.rect.width() / 2, currentFace.rect.centerY() - currentFace.rect.height() / 2, currentFace.rect.centerX() + currentFace.rect.width() / 2, currentFace.rect.centerY() + currentFace.rect.height() / 2);
                                } else {
                                    // Any camera id other than 0 negates the centre x, mirroring
                                    // the face horizontally before mapping.
                                    mappedFaceRect.set(-currentFace.rect.centerX() - currentFace.rect.width() / 2, currentFace.rect.centerY() - currentFace.rect.height() / 2, -currentFace.rect.centerX() + currentFace.rect.width() / 2, currentFace.rect.centerY() + currentFace.rect.height() / 2);
                                }
                                faceMatrix.mapRect(mappedFaceRect);
                                if (!(mappedFaceRect.left <= leftBound) && !(mappedFaceRect.right >= rightBound)) {
                                    canvas.drawRect(mappedFaceRect, facePaint);
                                    // Records the width of the last in-bounds face in array order,
                                    // not the widest one.
                                    sightSize = (int) mappedFaceRect.width();
                                }
                            }

                            Collections.sort(sortedFaces, new java.util.Comparator() {
                                public int compare(Object o1, Object o2) {
                                    return ((Camera.Face) o2).rect.width() - ((Camera.Face) o1).rect.width();
                                }
                            });
                            // faceMatrix has just been set up for this frame; updateSightState
                            // maps with it and relies on that.
                            updateSightState();
                        }
                    } else {
                        cancelCountdown();
                        canvas.drawColor(Color.TRANSPARENT);
                    }

                }
            }
        }

    }

    private static void setupFaceMatrix(Matrix faceMatrix, int width, int height) {
        faceMatrix.postRotate(0);
        // Maps the camera's -1000..1000 face space onto the view. With a width of 1920, x = 500
        // becomes 500 * 0.96 + 960 = 1440.
        faceMatrix.postScale(width / 2000f, height / 2000f);
        faceMatrix.postTranslate(width / 2f, height / 2f);
    }

    private void setFrozen(boolean frozen) {
        this.frozen = frozen;
        invalidate();
    }

    private void startCountdown() {
        // The guard keeps repeated on-target frames from restarting a countdown in progress.
        if (counting) {
            return;
        }
        counting = true;
        {
            if (timerSeconds == 0) {
                // Removing before posting leaves at most one pending shot or countdown task.
                handler.removeCallbacks(resetTask);
                handler.postDelayed(resetTask, 500);
            } else {
                // start countdown
                countText.setVisibility(VISIBLE);
                handler.removeCallbacks(countdownTask);
                handler.postDelayed(countdownTask, 300);
            }
        }
    }

    private void loadSights(Context context) {
        // Tries the asset root first and falls back to a sight folder when either bitmap is
        // missing.
        redSight = (loadAsset(context, "ufo_sight_red.png"));
        blueSight = (loadAsset(context, "ufo_sight_blue.png"));
        if (redSight == null || blueSight == null) {
            redSight = (loadAsset(context, "sight/ufo_sight_red.png"));
            blueSight = (loadAsset(context, "sight/ufo_sight_blue.png"));
            sightWidth = blueSight.getWidth();
            scaleSight(blueSight);
        } else {
            sightWidth = blueSight.getWidth();
            scaleSight(blueSight);
        }
    }



    private void updateSightState() {
        // An empty face list leaves the countdown state unchanged.
        if (sortedFaces.isEmpty()) return;
        Camera.Face currentFace = sortedFaces.get(0);
        if (cameraView.getCameraId() == FACEVIEW_NORMAL) {
            faceRect.set(currentFace.rect.centerX() - currentFace.rect.width() / 2, currentFace.rect.centerY() - currentFace.rect.height() / 2, currentFace.rect.centerX() + currentFace.rect.width() / 2, currentFace.rect.centerY() + currentFace.rect.height() / 2);
        } else {
            faceRect.set(-currentFace.rect.centerX() - currentFace.rect.width() / 2, currentFace.rect.centerY() - currentFace.rect.height() / 2, -currentFace.rect.centerX() + currentFace.rect.width() / 2, currentFace.rect.centerY() + currentFace.rect.height() / 2);
        }
        faceMatrix.mapRect(faceRect);
        // Only rotations 0 and 270 compute a distance. For any other rotation dis stays 0, which
        // is below both start thresholds.
        float dis = 0;
        if (rotation == FACEVIEW_NORMAL) {
            dis = Math.abs(faceRect.centerX() - leftSightRect.centerX());
            float dis2 = Math.abs(faceRect.centerY() - leftSightRect.centerY());
            dis = (float) Math.sqrt(dis * dis + dis2 * dis2);
        } else if (rotation == FACEVIEW_RIGHT) {
            dis = Math.abs(faceRect.centerY() - leftSightRect.centerY());
            float dis2 = Math.abs(faceRect.centerX() - leftSightRect.centerX());
            dis = (float) Math.sqrt(dis * dis + dis2 * dis2);
        }

        if (sightWidth==0){
            if (dis < ON_TARGET_DISTANCE * metrics.density) {
                startCountdown();
            }
            else if (dis > OFF_TARGET_DISTANCE * (double) metrics.density) {
                cancelCountdown();
            }
        } else {

            // Integer division runs first: a 400 px sight starts below 300 px and cancels above
            // 400 px; between the two the state is left as it is.
            int startThreshold=sightWidth/4*3;
            int endTheshold=sightWidth;
            if (dis < startThreshold) {
                startCountdown();
            }
            else if (dis > endTheshold) {
                cancelCountdown();
            }
        }

    }

    private Runnable resetTask = new Runnable() {
        public void run() {
            cameraView.takePicture();
            // counting is cleared directly rather than through cancelCountdown, so the view is not
            // frozen and countText is not touched after a zero-second shot.
            counting = false;
            UFOFaceView.this.invalidate();
            if (mode == FACEVIEW_LAUNCH) {
                // Clearing the trail means a fresh run of more than 10 steady frames is needed
                // before launch mode triggers again.
                trail.clear();
            }
        }
    };

    public final void cancelCountdown() {
        // A no-op when no countdown is running, so it can be called on every frame.
        if (!counting) return;

        countText.setText("");
        countText.setVisibility(View.GONE);
        hintImage.setVisibility(View.GONE);

        counting = false;
        // Both tasks are removed because either may still be pending, depending on timerSeconds.
        handler.removeCallbacks(resetTask);
        handler.removeCallbacks(countdownTask);
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        // Freezing switches drawFrame to the branch that draws the sight.
        setFrozen(true);
        invalidate();
    }


    private Runnable countdownTask = new Runnable() {
        // Last displayed rounded second count; shared with the timer's onTick through the
        // enclosing Runnable.
        private int lastSeconds;

        public void run() {
            setFrozen(false);
            lastSeconds = timerSeconds;
            // Runs timerSeconds * 1050 ms, ticking every 100 ms: 3 seconds gives 3150 ms.
            countDownTimer = new CountDownTimer(timerSeconds * 1000 + timerSeconds * 50, 100) {
                @Override
                public void onTick(long millisUntilFinished) {

                    // With timerSeconds 3, rounding stays at 3 until under 2500 ms remain, then
                    // shows "3" and calls startCapture(3). The text changes to "2" under 1500 ms
                    // and "1" under 500 ms.
                    if (Math.round((float) millisUntilFinished / 1000.0f) != lastSeconds) {
                        lastSeconds = Math.round((float) millisUntilFinished / 1000.0f);
                        ViewAnimations.playPulse(countText);
                        if (shutterController != null) {
                            shutterController.startCapture(lastSeconds + 1);
                        }
                        countText.setText("" + (lastSeconds + 1));
                    }

                }

                @Override
                public void onFinish() {
                    // The shot is taken 250 ms after the timer ends, and then cancelCountdown
                    // resets counting and freezes the view.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cameraView.takePicture();
                            cancelCountdown();
                            if (mode == FACEVIEW_LAUNCH) {
                                trail.clear();
                            }
                        }
                    }, 250);

                }
            }.start();

        }
    };


    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {

        // onDraw paints only overlays; face data arrives in faces and is read again on every
        // invalidate.
        switch (mode) {
            case FACEVIEW_LAUNCH: {

                faceMatrix = new Matrix();

                {
                    if (faceDetectEnabled) {
                        if (faces != null) {
                            setupFaceMatrix(faceMatrix, getWidth(), getHeight());
                            sortedFaces = new ArrayList<Camera.Face>();
                            for (int i = 0; i < faces.length; i++) {
                                Camera.Face currentFace = faces[i];
                                sortedFaces.add(currentFace);
                                if (cameraView.getCameraId() == FACEVIEW_NORMAL) {
                                    mappedFaceRect.set(currentFace.rect.centerX() - currentFace.rect.width() / 2, currentFace.rect.centerY() - currentFace.rect.height() / 2, currentFace.rect.centerX() + currentFace.rect.width() / 2, currentFace.rect.centerY() + currentFace.rect.height() / 2);
                                } else {
                                    mappedFaceRect.set(-currentFace.rect.centerX() - currentFace.rect.width() / 2, currentFace.rect.centerY() - currentFace.rect.height() / 2, -currentFace.rect.centerX() + currentFace.rect.width() / 2, currentFace.rect.centerY() + currentFace.rect.height() / 2);
                                }

                                faceMatrix.mapRect(mappedFaceRect);
                                if (!(mappedFaceRect.left <= leftBound) && !(mappedFaceRect.right >= rightBound)) {
                                    // Outlines are hidden during a countdown so only the countdown
                                    // display shows.
                                    if (!counting) {
                                        canvas.drawRect(mappedFaceRect, facePaint);
                                    }
                                }

                            }

                            Collections.sort(sortedFaces, new java.util.Comparator() {
                                public int compare(Object o1, Object o2) {
                                    return ((Camera.Face) o2).rect.width() - ((Camera.Face) o1).rect.width();
                                }
                            });

                            // With an empty faces array there is nothing to track this frame.
                            if (sortedFaces.isEmpty()) break;
                            Camera.Face currentFace = sortedFaces.get(0);
                            if (cameraView.getCameraId() == FACEVIEW_NORMAL) {
                                lastFaceRect.set(currentFace.rect.centerX() - currentFace.rect.width() / 2, currentFace.rect.centerY() - currentFace.rect.height() / 2, currentFace.rect.centerX() + currentFace.rect.width() / 2, currentFace.rect.centerY() + currentFace.rect.height() / 2);
                            } else {
                                lastFaceRect.set(-currentFace.rect.centerX() - currentFace.rect.width() / 2, currentFace.rect.centerY() - currentFace.rect.height() / 2, -currentFace.rect.centerX() + currentFace.rect.width() / 2, currentFace.rect.centerY() + currentFace.rect.height() / 2);

                            }

                            // The widest face's mapped centre becomes this frame's trail point.
                            faceMatrix.mapRect(lastFaceRect);
                            {
                                // track the largest face; a steady face starts the countdown
                                PointF trailPoint = new PointF();
                                trailPoint.x = lastFaceRect.centerX();
                                trailPoint.y = lastFaceRect.centerY();
                                trail.add(trailPoint);
                                // Only from the 11th point onward is the newest point compared
                                // with the first one since the last clear. At density 3 it
                                // triggers within 90 px and resets beyond 150 px.
                                if (trail.size() > 10) {
                                    int length = trail.size();
                                    PointF currentPoint = trail.get(length - 1);
                                    PointF previousPoint = trail.get(0);
                                    float dis = Math.abs(currentPoint.x - previousPoint.x);
                                    float dis2 = Math.abs(currentPoint.y - previousPoint.y);
                                    dis = (float) Math.sqrt(dis * dis + dis2 * dis2);
                                    if (dis < 30 * metrics.density) {
                                        // Limits starts to one every 2000 ms even when the face
                                        // stays steady across many frames.
                                        if (System.currentTimeMillis() - lastTriggerTime >= 2000) {
                                            lastTriggerTime = System.currentTimeMillis();
                                            startCountdown();
                                        }
                                    } else if (dis > 50 * metrics.density) {
                                        cancelCountdown();
                                        trail.clear();
                                    }
                                }
                            }

                        }
                    } else {
                        cancelCountdown();
                        canvas.drawColor(Color.TRANSPARENT);
                    }

                }
            }
            break;
            case FACEVIEW_FRAME: {
                drawFrame(canvas);
            }
            break;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pointerRects.clear();
                // A touch outside the sight returns false, so this view receives no more events
                // from that gesture.
                if (leftSightRect.contains(x, y)) {
                    pointerRects.put(event.getPointerId(0), leftSightRect);
                    // The grab offset keeps the sight from jumping so its corner sits under the
                    // finger.
                    shiftX = x - leftSightRect.left;
                    shiftY = y - leftSightRect.top;
                } else {
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Lifting clears the drag state so drawFrame returns to the full-size sight and
                // resumes face checks.
                pointerRects.clear();
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:

                Rect dirtyRect = new Rect(leftSightRect);
                leftSightRect.left = x - shiftX;
                leftSightRect.top = y - shiftY;
                // The sight keeps a fixed 300 px size whatever its earlier bounds were.
                leftSightRect.right = leftSightRect.left + 300;
                leftSightRect.bottom = leftSightRect.top + 300;
                // The old and new positions together cover the area to repaint.
                dirtyRect.union(leftSightRect);
                invalidate(dirtyRect);
                invalidate();

                break;


        }
        return true;
    }
}
