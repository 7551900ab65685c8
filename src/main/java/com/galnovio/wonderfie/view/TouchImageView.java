/*
 * An image view that paints its own bitmap through a transform matrix and lets the user drag it
 * with one finger or scale and rotate it with two. When no matrix is set, the first draw builds
 * one that scales the bitmap to cover the layout size and then shifts it toward the crop rect, or
 * centres it. Each gesture snapshots the matrix when it starts and rebuilds the live matrix from
 * that snapshot on every move, marking the view changed. Calling reset clears the matrix so the
 * next draw fits the image again. Callers read the result through getTransformMatrix and
 * isChanged.
 */
package com.galnovio.wonderfie.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import com.galnovio.wonderfie.log.Log;

public class TouchImageView extends ImageView {
	//手势监听
	private GestureDetector gestureDetector;
	
	int screenWidth, screenHeight;
	/**
	 * Touch-down position; a one-finger drag translates by the offset from here.
	 */
	float startX = 0;
	float startY = 0;
	
	
	PointF startPoint = new PointF();
	PointF midPoint = new PointF();
	/**
	 * Finger spacing and angle when the second finger lands, the baseline for pinch scale and
	 * rotation.
	 */
	double oldDistance = 1f;
	float oldRotation = 0;
	
	Bitmap bitmap;
	
	Matrix tempMatrix = new Matrix();
	/**
	 * Matrix as it was when the current gesture began; each move rebuilds from it, so deltas do
	 * not pile up.
	 */
	Matrix savedMatrix = new Matrix();
	/**
	 * Live transform drawn by onDraw; null means the next draw computes a fitted matrix.
	 */
	Matrix imageMatrix;
	
	/**
	 * Gesture state: 0 idle, 1 one-finger drag, 2 two-finger pinch and rotate.
	 */
	int mode = 0;
	
	/**
	 * The bitmap width is divided by this value to get the factor that maps crop rect coordinates
	 * to bitmap pixels.
	 */
	private int sampleSize;
	private Rect cropRect;
	
	
	/**
	 * When true, onTouchEvent declines every event.
	 */
	private boolean touchDisabled;

	public TouchImageView(Context context) {
		super(context);
		readScreenMetrics(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readScreenMetrics(context);
	}

	public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readScreenMetrics(context);
	}
	
	/**
	* 第一个手指，第二个手指之间的距离
	*/
	private static double spacing(MotionEvent event) {
		// Euclidean distance between pointers 0 and 1; points (0,0) and (3,4) give 5.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return Math.sqrt(x * x + y * y);
	}
	
	private void readScreenMetrics(Context context) {
		// The context is cast to Activity, so this view can only be built with an Activity
		// context.
		WindowManager wm = ((Activity)context).getWindowManager();
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
	}

	/**
	 * 第一Point和第二个Point之间的相对于x轴形成的角度
	 * 
	 */
	private static float rotation(MotionEvent event) {
		// atan2 gives an angle from -180 to 180 degrees; a delta of (0, 10) gives 90.
		double delta_x = (event.getX(0) - event.getX(1));
		double delta_y = (event.getY(0) - event.getY(1));
		double radians = Math.atan2(delta_y, delta_x);
		return (float) Math.toDegrees(radians);
	}
	
	public final void reset(){
		// With imageMatrix null, the next onDraw fits and positions the image afresh.
		this.imageMatrix = null;
		this.cropRect = null;
		this.sampleSize = 0;
	}
	public final void resetImage(){ reset(); }
	
	public final void setSampleSize(int sampleSize){
		this.sampleSize = sampleSize;
	}
	public final void setImageWidth(int width){ setSampleSize(width); }
	
	public final void setMatrix(Matrix matrix){
		// Kept by reference, so later touch gestures mutate the caller's Matrix object.
		this.imageMatrix = matrix;
	}
	public final void applyMatrix(Matrix matrix){ setMatrix(matrix); }
	
	public final void setCropRect(Rect rect){
		this.cropRect = rect;
	}
	public final void setFaceRect(Rect rect){ setCropRect(rect); }
	
	public final void setGestureDetector(GestureDetector gestureDetector){
		this.gestureDetector = gestureDetector;
	}
	
	public final Rect getCropRect(){
		return cropRect;
	}
	
	public final int getSampleSize(){
		return sampleSize;
	}
	
	public final Matrix getTransformMatrix(){
		// Returns the live matrix that touches keep editing; null before the first draw or after
		// reset.
		return imageMatrix;
	}
	
	public final void resetChanged(){
		changed = false;
	}
	
	public final boolean isChanged(){
		// True once any move event was handled since the last resetChanged.
		Log.verbose(this.getClass(), "isChange:" + changed);
		return changed;
	}
	public final boolean isModified(){ return isChanged(); }
	
	@Override
	protected void onDraw(Canvas canvas){
		// Draws nothing when no bitmap is set or it was recycled; super.onDraw is not called, so
		// only this bitmap is shown.
		if(null != bitmap && !bitmap.isRecycled()){
			Paint mPaint = new Paint();
			mPaint.setAntiAlias(true);
			canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG| Paint.FILTER_BITMAP_FLAG));
			
			canvas.save();
			
			if(imageMatrix == null){
				imageMatrix = new Matrix();
				
				// Scales to cover the layout: the larger ratio makes one side fit exactly and the
				// other overflow. A 1000x800 layout with a 500x500 bitmap gives ratios 2 and 1.6,
				// so the scale is 2 and the height overflows by 200.
				float scaleX = (float) getLayoutParams().width / bitmap.getWidth();
				float scaleY = (float) getLayoutParams().height / bitmap.getHeight();
				
				final float scale = Math.max(scaleX, scaleY);
				imageMatrix.preScale(scale, scale);
				
				Rect mRect = new Rect(0, 0, getLayoutParams().width, getLayoutParams().height);
				
				if(null != cropRect){
					// Maps crop coordinates, taken against an image sampleSize pixels wide, into
					// bitmap pixels and then view pixels: a 500-pixel bitmap with sampleSize 1000
					// gives sample 0.5, which is then multiplied by scale.
					float sample = (float)(bitmap.getWidth()) / sampleSize;
					Rect actualCrop = new Rect((int)(cropRect.left*sample*scale), (int)(cropRect.top*sample*scale), (int)(cropRect.right*sample*scale), (int)(sample*cropRect.bottom*scale));
					// The height fits exactly, so only a horizontal shift is possible. The image
					// moves left only when the crop centre lies right of the view centre, by that
					// distance but at most the overflow, so the image edge does not enter the
					// view; an overflow of 200 and a distance of 300 shift it by 200.
					if(scale == scaleY){
						if(actualCrop.centerX() > mRect.centerX()){
							int distance = actualCrop.centerX() - mRect.centerX();
							int delta = (int)(scale * bitmap.getWidth() - mRect.right);
							if(delta >= distance){
								delta = distance;
							}
							imageMatrix.postTranslate(-delta, 0);
						}
					}else{
						// The width fits, so the same rule shifts the image up toward a crop
						// centre below the view centre.
						if(actualCrop.centerY() > mRect.centerY()){
							int distance = actualCrop.centerY() - mRect.centerY();
							int delta = (int)(scale * bitmap.getHeight() - mRect.bottom);
							if(delta >= distance){
								delta = distance;
							}
							imageMatrix.postTranslate(0, -delta);
						}
					}
				}else{
					if(scale == scaleY){
						// With no crop, the overflowing side is centred by shifting it by half its
						// overflow.
						int delta = (int) (scale * bitmap.getWidth() - mRect.right);
						imageMatrix.postTranslate(-delta/2, 0);
					}else{
						// In the 1000x800 example the 200-pixel overflow gives a shift up by 100.
						int delta = (int) (scale * bitmap.getHeight() - mRect.bottom);
						imageMatrix.postTranslate(0, -delta/2);
					}
				}
			}
			
			canvas.drawBitmap(bitmap, imageMatrix, mPaint);
			canvas.restore();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false lets the event go to other handlers.
		if(touchDisabled){
			return false;
		}
		
		try{
			if(gestureDetector != null){
				// The optional detector sees every event first; its result is ignored and handling
				// continues below.
				gestureDetector.onTouchEvent(event);
			}
			
			// ACTION_MASK strips the pointer index bits so pointer down and up events match their
			// cases.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					mode = 1;
					startX = event.getX();
					startY = event.getY();
					savedMatrix.set(imageMatrix);
					break;
				case MotionEvent.ACTION_UP:
				// Lifting any finger ends the gesture; a remaining finger does not drag until a
				// new ACTION_DOWN.
				case MotionEvent.ACTION_POINTER_UP:
					mode = 0;
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					mode = 2;
					oldDistance = spacing(event);
					oldRotation = rotation(event);
					savedMatrix.set(imageMatrix);
					
					// The pivot stays at the fingers' midpoint from when the second finger landed.
					midPoint.set((event.getX(0) + event.getX(1))/2, (event.getY(0) + event.getY(1))/2);
					break;
				case MotionEvent.ACTION_MOVE:
					if(mode == 2){
						// Scale is current spacing over initial spacing: fingers 100 apart that
						// spread to 150 give 1.5. The change in angle is applied as a rotation
						// about the same pivot.
						tempMatrix.set(savedMatrix);
						double current = spacing(event);
						float rotation = rotation(event);
						rotation = rotation - oldRotation;
						float scale = (float) (current/ oldDistance);
						tempMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
						tempMatrix.postRotate(rotation, midPoint.x, midPoint.y);
						imageMatrix.set(tempMatrix);
						invalidate();
					}else if(mode == 1){
						tempMatrix.set(savedMatrix);
						float dx = event.getX() - startX;
						float dy = event.getY() - startY;
						tempMatrix.postTranslate(dx, dy);
						imageMatrix.set(tempMatrix);
						invalidate();
					}
					// Set on every move event, even while mode is 0.
					changed = true;
					break;
			}
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}
	private boolean changed; 
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// The view owns the previous bitmap: replacing it with a different one recycles it, so
		// callers must not draw it afterwards. Passing the same bitmap keeps it.
		if (bitmap != null && bitmap != bm) {
			if(!bitmap.isRecycled()){
				bitmap.recycle();
			}
			bitmap=null;
			System.gc();   
			System.runFinalization();
		}
		bitmap = bm;
	}

	/** Lets go of the bitmap (recycling it) and the fitted matrix. */
	public final void release(){
		setImageBitmap(null);
		reset();
	}
}
