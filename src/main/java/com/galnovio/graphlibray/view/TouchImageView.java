/*
 * Shows one image loaded from imagePath and lets the user move it with one finger, and scale and
 * rotate it with two, all through imageMatrix. The image loads when the view first gets a size.
 * The matrix is built on the first draw so the image fits two thirds of the view, centred. Each
 * gesture copies imageMatrix into startMatrix when it begins, and every move rebuilds the matrix
 * from that copy, so changes never add up across moves. touchMode records whether a drag (1), a
 * pinch (2) or nothing (0) is active.
 */
package com.galnovio.graphlibray.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.galnovio.wonderfie.util.ImageHelper;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public class TouchImageView extends View {

	private ImageHelper loader;
	private Paint paint;
	private int viewWidth, viewHeight;
	private float minScale;

	/**
	 * When true, touches are ignored and the image stays put.
	 */
	private boolean locked;

	Bitmap bitmap;
	String imagePath;
	private GestureDetector gestureDetector;
	Matrix imageMatrix;

	boolean gestureActive = false;
	float startX = 0;
	float startY = 0;
	PointF lastPoint = new PointF();

	PointF pivot = new PointF();
	float startDistance = 1.0f;
	float startAngle = 0;

	Matrix tempMatrix = new Matrix();
	Matrix startMatrix = new Matrix();

	int touchMode = 0;

	private float[] matrixValues = new float[9];

	public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	private void initPaint() {
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	/**
	 * Distance between the first two pointers, so two pointers must be down.
	 */
	private static float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Angle in degrees of the line from pointer 1 to pointer 0, between -180 and 180.
	 */
	private static float rotation(MotionEvent event) {
		double delta_x = (event.getX(0) - event.getX(1));
		double delta_y = (event.getY(0) - event.getY(1));
		double radians = Math.atan2(delta_y, delta_x);
		return (float) Math.toDegrees(radians);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap != null) {
			canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
					Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
			canvas.save();

			// Built once. For example, a 900x1200 view and a 1000x500 bitmap give a 600x800 box
			// and minScale 0.6, so the image is 600x300. The translation is 150 + 0 = 150 across
			// and 200 + 250 = 450 down.
			if (imageMatrix == null) {
				imageMatrix = new Matrix();
				int maxWidth = viewWidth * 2 / 3;
				int maxHeight = viewHeight * 2 / 3;
				// 按比例缩放到视图的三分之二大小并居中
				float xScale = 1.0f * maxWidth / bitmap.getWidth();
				float yScale = 1.0f * maxHeight / bitmap.getHeight();
				minScale = Math.min(xScale, yScale);
				imageMatrix.setScale(minScale, minScale);
				float initTransX = (viewWidth - maxWidth) / 2
						+ (maxWidth - bitmap.getWidth() * minScale) / 2;
				float initTransY = (viewHeight - maxHeight) / 2
						+ (maxHeight - bitmap.getHeight() * minScale) / 2;
				imageMatrix.postTranslate(initTransX, initTransY);
				
			}
			
			canvas.drawBitmap(bitmap, imageMatrix, paint);

			canvas.restore();
		}

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		int width = getWidth();
		if (width > 0) {
			this.viewWidth = getWidth();
			this.viewHeight = getHeight();
			// Loads only once, sized for the view, so a later size change keeps the first bitmap.
			if (bitmap == null && viewWidth > 0 && !TextUtils.isEmpty(imagePath)) {
				if (loader == null) {
					loader = new ImageHelper(Bitmap.Config.ARGB_8888);
				}
				bitmap = loader.loadBitmap(imagePath, new ImageSize(viewWidth, viewHeight));
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves the event to other handlers.
		if (locked || bitmap == null) {
			return false;
		}

		try {
			if (gestureDetector != null) {
				gestureDetector.onTouchEvent(event);
			}
			// 获取绑定到事件上的Action事件的常量
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			// Lifting either finger ends the gesture. With one finger left, moves do nothing until
			// a new first touch.
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				touchMode = 0;
				break;

			// 处理多点触摸的动作
			case MotionEvent.ACTION_POINTER_DOWN:
				touchMode = 2;

				// The pinch starts from the current matrix, distance and angle. The midpoint of
				// the two fingers is a fixed pivot for the whole gesture.
				startDistance = spacing(event);
				startAngle = rotation(event);
				startMatrix.set(imageMatrix);

				float sumX = event.getX(0) + event.getX(1);
				float sumY = event.getY(0) + event.getY(1);
				pivot.set(sumX / 2, sumY / 2);
				break;

			// 处理单点动作
			case MotionEvent.ACTION_DOWN:
				touchMode = 1;

				startX = event.getX();
				startY = event.getY();
				startMatrix.set(imageMatrix);

				break;

			// 图片移动处理
			case MotionEvent.ACTION_MOVE:
				if (touchMode == 2) {

					tempMatrix.set(startMatrix);
					// Scale is the current finger distance over the starting one, so 300 px after
					// 200 px gives 1.5. It is applied before rotating by the change in angle.
					float rotateAngle = rotation(event) - startAngle;
					float scaleFactor = (float) spacing(event) / startDistance;

					tempMatrix.postScale(scaleFactor, scaleFactor, pivot.x,
							pivot.y);
					tempMatrix.postRotate(rotateAngle, pivot.x, pivot.y);

					imageMatrix.set(tempMatrix);
					invalidate();

				} else if (touchMode == 1) {
					// The offset is measured from where the finger went down and applied to the
					// starting matrix, not to the previous frame.
					float x = event.getX() - startX;
					float y = event.getY() - startY;
					tempMatrix.set(startMatrix);

					tempMatrix.postTranslate(x, y);
					imageMatrix.set(tempMatrix);
					invalidate();
				}
				break;

			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

}
