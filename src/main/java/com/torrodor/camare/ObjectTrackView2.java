/*
 * Simpler tracking overlay on BaseObjectTrackView that handles only touch and drawing: a drag
 * builds a normalised selection box shown as green corner brackets, and onDraw draws trackRect
 * either as brackets when trackState is 1 or as the lost-target nine-patch with a tip. It loads
 * the same native libraries as ObjectTrackView, but nothing shown here runs a tracker or receives
 * camera frames. Touches only update the selection and request a redraw, with no size check on the
 * box.
 */
package com.torrodor.camare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.torrodor.ui.R;
import com.galnovio.loader.NativeLibLoader;

public class ObjectTrackView2 extends BaseObjectTrackView {
    static {
        // Loaded when the class initializes, as in ObjectTrackView.
        NativeLibLoader.loadLibrary("HvSob");
        NativeLibLoader.loadLibrary("HvTracker");
        NativeLibLoader.loadLibrary("opencv_java3");
    }
    private PointF touchDown = new PointF();
    private boolean touching = false;
    private RectF selection = new RectF();
    private int trackMode = 0;
    private boolean ready = false;
    private com.galnovio.tracker.RectF trackerRect = null;
    private Paint boxPaint = new Paint(), cornerPaint = new Paint(), textPaint = new Paint();
    private float cornerSize = 25;
    /**
     * Sets up the paints and decodes the target images; if decoding fails the bitmaps are cleared
     * and losePatch may stay null.
     */
    public ObjectTrackView2(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        this.textPaint.setAntiAlias(true);
        this.textPaint.setColor(Color.DKGRAY);
        this.textPaint.setTextSize(44);
        this.textPaint.setTextAlign(Paint.Align.CENTER);

        this.cornerPaint.setStyle(Paint.Style.STROKE);
        this.cornerPaint.setStrokeWidth(6);
        this.cornerPaint.setAntiAlias(true);
        this.cornerPaint.setColor(Color.GREEN);

        this.boxPaint.setAntiAlias(true);
        this.boxPaint.setStyle(Paint.Style.STROKE);
        this.boxPaint.setStrokeWidth(4);
        this.boxPaint.setColor(Color.rgb(255, 165, 0));

        try {
            normalBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.object_target_normal);
            loseBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.object_target_lose);
            normalPatch = createNinePatch(normalBitmap);
            losePatch = createNinePatch(loseBitmap);
        } catch (Exception e) {
            e.printStackTrace();
            normalBitmap = null;
            loseBitmap = null;
        }

    }


    public ObjectTrackView2(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Same normalisation as ObjectTrackView: the box runs from touchDown to the current point in
     * either direction, so its width and height are never negative.
     */
    private void updateSelection(float xPos, float yPos){
        selection.left = Math.min(xPos, touchDown.x);
        selection.top = Math.min(yPos, touchDown.y);
        selection.right = selection.left + Math.abs(xPos - touchDown.x);
        selection.bottom = selection.top + Math.abs(yPos - touchDown.y);
    }

    private Context context;
    private Bitmap normalBitmap, loseBitmap;
    private NinePatch normalPatch, losePatch;
    private int rotation;

    @Override
    public boolean onTouchEvent(MotionEvent e){
        float xPos = e.getX();
        float yPos = e.getY();
        // DOWN collapses the box to the touch point, while MOVE and UP stretch it; other actions
        // only redraw. Returning true keeps the gesture's later events coming to this view.
        switch  (e.getActionMasked()){
            case MotionEvent.ACTION_DOWN:
                this.touching = true;
                this.touchDown.x = xPos;
                this.touchDown.y = yPos;
                selection.left = xPos;
                selection.top = yPos;
                selection.right = xPos;
                selection.bottom = yPos;
                break;
            case MotionEvent.ACTION_MOVE:
                this.touching = true;
                updateSelection(xPos, yPos);
                break;
            case MotionEvent.ACTION_UP:
                this.touching = false;
                updateSelection(xPos, yPos);
                break;
        }
        this.invalidate();
        return true;
    }

    private int trackState = 0;

    @Override
    protected void onDraw(Canvas canvas) {
        // The selection corners are drawn for as long as a finger is down.
        if(touching){
            drawCornerBrackets(canvas,this.selection);
        }
        // 当前跟踪状态」如果开始跟，则绘制。
        if (trackState == 1 && this.trackRect != null) {
            // Reached only when trackState is 1 and trackRect is set; in any other state, a
            // non-null trackRect gets the lost-target frame instead.
            this.drawCornerBrackets(canvas,this.trackRect);
        }else {
            // 绘制丢失目标界面
            final RectF trackRect = this.trackRect;
            if (trackRect != null) {
                if (this.losePatch != null) {
                    this.losePatch.draw(canvas, trackRect);
                    // As in ObjectTrackView, rotation 270 draws the tip in a canvas rotated about
                    // this view's centre and rotation 0 draws it below the box, while other
                    // rotations draw only the frame. Each tip is drawn twice, dark gray offset by
                    // 4 pixels and then white, to give a shadow.
                    if (rotation == 270) {// 手机水平放置
                        canvas.save();
                        canvas.translate(getWidth() / 2, getHeight() / 2);
                        canvas.rotate(rotation);
                        this.textPaint.setColor(Color.DKGRAY);
                        canvas.drawText(getResources().getString(R.string.gw_objecttacking_custom_setting_tip), getHeight() / 2 - this.trackRect.centerY() - 4,
                                this.trackRect.right + 48 - getWidth() / 2, this.textPaint);
                        this.textPaint.setColor(Color.WHITE);
                        canvas.drawText(getResources().getString(R.string.gw_objecttacking_custom_setting_tip), getHeight() / 2 - this.trackRect.centerY(),
                                this.trackRect.right + 44 - getWidth() / 2, this.textPaint);
                        canvas.restore();
                    } else if (rotation == 0) {// 手机垂直放置
                        this.textPaint.setColor(Color.DKGRAY);
                        canvas.drawText(getResources().getString(R.string.gw_objecttacking_custom_setting_tip), this.trackRect.centerX() + 4,
                                this.trackRect.bottom + 48, this.textPaint);
                        this.textPaint.setColor(Color.WHITE);
                        canvas.drawText(getResources().getString(R.string.gw_objecttacking_custom_setting_tip), this.trackRect.centerX(),
                                this.trackRect.bottom + 44, this.textPaint);
                    }
                }
            }
        }
    }
    /**
     * Null when the bitmap has no valid nine-patch chunk, which the draw path checks.
     */
    private static NinePatch createNinePatch(final Bitmap bitmap) {
        final byte[] chunks = bitmap.getNinePatchChunk();
        return NinePatch.isNinePatchChunk(chunks) ? new android.graphics.NinePatch(bitmap, chunks, null) : null;
    }
    private RectF trackRect = null;

    /**
     * Four L-shaped corners with arms cornerSize (25) pixels long, stroked with cornerPaint.
     */
    private void drawCornerBrackets(final Canvas canvas, final RectF trackRect) {
        final Path path = new Path();
        path.moveTo(trackRect.left, trackRect.top + this.cornerSize);
        path.lineTo(trackRect.left, trackRect.top);
        path.lineTo(trackRect.left + this.cornerSize, trackRect.top);

        path.moveTo(trackRect.right - this.cornerSize, trackRect.top);
        path.lineTo(trackRect.right, trackRect.top);
        path.lineTo(trackRect.right, trackRect.top + this.cornerSize);

        path.moveTo(trackRect.right, trackRect.bottom - this.cornerSize);
        path.lineTo(trackRect.right, trackRect.bottom);
        path.lineTo(trackRect.right - this.cornerSize, trackRect.bottom);

        path.moveTo(trackRect.left + this.cornerSize, trackRect.bottom);
        path.lineTo(trackRect.left, trackRect.bottom);
        path.lineTo(trackRect.left, trackRect.bottom - this.cornerSize);
        path.moveTo(trackRect.left, trackRect.top + this.cornerSize);

        canvas.drawPath(path, this.cornerPaint);
    }
}
