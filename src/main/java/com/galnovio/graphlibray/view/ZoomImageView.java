/*
 * Shows a base bitmap, or an overlay bitmap in its place when one is set and not recycled, fitted
 * and centred in the view, and lets two fingers zoom between 1x and 5x. displayRect is the
 * on-screen rectangle the bitmap is stretched into. computeFit sets it for the unzoomed fit, and
 * each two-finger move rebuilds it from the zoom, the fixed pinch midpoint and the first finger's
 * movement. On an axis where the zoomed image is larger than the view, the rectangle is kept
 * covering the view; where it is smaller, the rectangle is centred.
 */
package com.galnovio.graphlibray.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

public class ZoomImageView extends View {

	private Rect displayRect = new Rect();

	private int bitmapWidth;
	private int bitmapHeight;
	private Bitmap baseBitmap;
	private Bitmap overlayBitmap;

	private float zoomScale = 1;
	/**
	 * fitScale is bitmap pixels per view pixel at zoom 1, and zoomScale multiplies the fitted
	 * size.
	 */
	private float fitScale;

	private float lastSpacing;
	private int touchMode = 0;

	private PointF firstPoint = new PointF();
	private PointF secondPoint = new PointF();
	private PointF midPoint = new PointF();
	private int viewWidth, viewHeight;

	public ZoomImageView(Context context) {
		super(context);
	}

	public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Needs a base bitmap and a measured view. A 2000x1000 bitmap in a 1000x1000 view gives ratios
	 * 2 and 1, so fitScale is 2, the image is 1000x500 and displayRect is 0,250,1000,750. When
	 * both ratios are below 1 the larger is used, so the image grows until one side fills the
	 * view. When neither ratio is above 1 and one equals 1, fitScale stays 1. Zoom is reset to 1.
	 */
	private void computeFit() {
		if (baseBitmap == null || viewWidth <= 0 || viewHeight <= 0) {
			return;
		}
		fitScale = 1;
		zoomScale = 1;
		bitmapWidth = baseBitmap.getWidth();
		bitmapHeight = baseBitmap.getHeight();
		float baseXScale = 1.0f * bitmapWidth / viewWidth;
		float baseYScale = 1.0f * bitmapHeight / viewHeight;
		if (baseXScale > 1 || baseYScale > 1) {
			if (baseXScale > 1 && baseYScale > 1) {
				fitScale = Math.max(baseXScale, baseYScale);
			} else if (baseXScale > 1) {
				fitScale = baseXScale;
			} else if (baseYScale > 1) {
				fitScale = baseYScale;
			}
		} else if (baseXScale < 1 && baseYScale < 1) {
			fitScale = Math.max(baseXScale, baseYScale);
		}

		int scaledWidth = (int) (bitmapWidth / fitScale);
		int scaledHeight = (int) (bitmapHeight / fitScale);

		displayRect.left = (viewWidth - scaledWidth) / 2;
		displayRect.top = (viewHeight - scaledHeight) / 2;
		// Right and bottom mirror left and top, which keeps the rectangle centred.
		displayRect.right = viewWidth - displayRect.left;
		displayRect.bottom = viewHeight - displayRect.top;
	}

	// 触碰两点间距离
	private static float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	// 记录两个触点的坐标
	private void recordPoints(MotionEvent event) {
		firstPoint.set(event.getX(0), event.getY(0));
		secondPoint.set(event.getX(1), event.getY(1));
	}

	/**
	 * The bitmap must not be null. The fit, and with it the zoom, is recomputed only when the size
	 * changes, so a same-size bitmap keeps the current zoom and pan.
	 */
	public final void setBaseBitmap(Bitmap bitmap) {
		baseBitmap = bitmap;
		if (baseBitmap.getWidth() != bitmapWidth || baseBitmap.getHeight() != bitmapHeight) {
			computeFit();
		}
		invalidate();
	}

	public final void setOverlayBitmap(Bitmap bitmap) {
		overlayBitmap = bitmap;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
			Rect maskDisplayRect;

			int bitmapWidth = overlayBitmap.getWidth();
			int bitmapHeight = overlayBitmap.getHeight();
			// An overlay of the base size shares displayRect and so follows the zoom. An overlay
			// of another size resets the base fit and is drawn in its own unzoomed fit, worked out
			// the same way as in computeFit.
			if (bitmapWidth == this.bitmapWidth && bitmapHeight == this.bitmapHeight) {
				maskDisplayRect = displayRect;
			} else {
				computeFit();
				maskDisplayRect = new Rect();
				float fitScale = 1;
				float baseXScale = 1.0f * bitmapWidth / viewWidth;
				float baseYScale = 1.0f * bitmapHeight / viewHeight;
				if (baseXScale > 1 || baseYScale > 1) {
					if (baseXScale > 1 && baseYScale > 1) {
						fitScale = Math.max(baseXScale, baseYScale);
					} else if (baseXScale > 1) {
						fitScale = baseXScale;
					} else if (baseYScale > 1) {
						fitScale = baseYScale;
					}
				} else if (baseXScale < 1 && baseYScale < 1) {
					fitScale = Math.max(baseXScale, baseYScale);
				}

				int scaledWidth = (int) (bitmapWidth / fitScale);
				int scaledHeight = (int) (bitmapHeight / fitScale);

				maskDisplayRect.left = (viewWidth - scaledWidth) / 2;
				maskDisplayRect.top = (viewHeight - scaledHeight) / 2;
				maskDisplayRect.right = viewWidth - maskDisplayRect.left;
				maskDisplayRect.bottom = viewHeight - maskDisplayRect.top;
			}

			canvas.drawBitmap(overlayBitmap, null, maskDisplayRect, null);
		} else if (baseBitmap != null && !baseBitmap.isRecycled()) {
			canvas.drawBitmap(baseBitmap, null, displayRect, null);
		}

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		int width = getWidth();
		if (width > 0) {
			this.viewWidth = getWidth();
			this.viewHeight = getHeight();
			// The fit is recomputed for the new size, which also resets any zoom.
			computeFit();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Always returns true so the view keeps receiving the rest of the gesture.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// The midpoint stays fixed for the whole pinch and serves as the zoom anchor.
			touchMode = 2;
			recordPoints(event);// 记录触摸点坐标
			midPoint.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
			lastSpacing = spacing(event);// 记录当前两触点间距离
			break;
		case MotionEvent.ACTION_MOVE:
			// Single-finger moves only redraw. The rectangle changes only while two fingers are
			// down after a pointer-down.
			if (touchMode == 2 && event.getPointerCount() > 1) {
				// 当前两触点间距离
				float newSpacing = spacing(event);
				// 当前缩放比
				float newScale = zoomScale * (newSpacing / lastSpacing);
				// 缩放比不可小于1
				if (newScale < 1) {
					newScale = 1;
				}
				// 缩放比不可大于5
				if (newScale > 5) {
					newScale = 5;
				}
				zoomScale = newScale;

				// 根据缩放比获取变换后图片所占区域
				float newWidth = newScale * bitmapWidth / fitScale;
				float newHeight = newScale * bitmapHeight / fitScale;

				// 这里3步：算出触摸中点在图片所占区域的比例
				float widthScale = (midPoint.x - displayRect.left)
						/ displayRect.width();
				float heightScale = (midPoint.y - displayRect.top)
						/ displayRect.height();

				// 这里3步：算出放缩后图片显示区域的四个边
				int left = (int) (midPoint.x - newWidth * widthScale);
				int top = (int) (midPoint.y - newHeight * heightScale);
				int right = (int) (newWidth - widthScale * newWidth + midPoint.x);
				int bottom = (int) (midPoint.y + (newHeight - newHeight * heightScale));

				// 记录当前触点
				PointF nowLeft = new PointF(event.getX(0), event.getY(0));
				PointF nowRight = new PointF(event.getX(1), event.getY(1));

				// 取第一个手指的位移；两指反向移动时不平移
				int xDirection = (int) (nowLeft.x - firstPoint.x);
				// A negative product means the fingers moved in opposite directions on that axis.
				if ((int) (nowRight.x - secondPoint.x) * xDirection < 0) {
					xDirection = 0;
				}
				int yDirection = (int) (nowLeft.y - firstPoint.y);
				if ((int) (nowRight.y - secondPoint.y) * yDirection < 0) {
					yDirection = 0;
				}

				// The points are stored on every move, so the pan uses the movement since the
				// previous event.
				recordPoints(event);

				// 当放缩后宽度大于控件宽度
				if ((right - left) > viewWidth) {
					// The clamps keep the width: if a pan leaves left at 30, the rectangle shifts
					// back 30 so left is 0.
					left += xDirection;
					right += xDirection;
					if (left > 0) {
						// 不可拉到中间
						right = right - left;
						left = 0;
					}
					if (right < viewWidth) {
						// 不可拉到中间
						left = left + (viewWidth - right);
						right = viewWidth;
					}
				} else {
					// 在中间放缩
					left = (viewWidth - (right - left)) / 2;
					right = viewWidth - left;
				}

				// 当放缩后高度大于控件高度
				if ((bottom - top) > viewHeight) {
					top += yDirection;
					bottom += yDirection;
					if (top > 0) {
						// 不可拉到中间
						bottom = bottom - top;
						top = 0;
					}
					if (bottom < viewHeight) {
						// 不可拉到中间
						top = top + (viewHeight - bottom);
						bottom = viewHeight;
					}
				} else {
					// 在中间放缩
					top = (viewHeight - (bottom - top)) / 2;
					bottom = viewHeight - top;
				}

				// 重新设置图片放缩后区域
				displayRect.left = left;
				displayRect.top = top;
				displayRect.right = right;
				displayRect.bottom = bottom;
				// 记录当前两触点间距离
				lastSpacing = newSpacing;
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			invalidate();
			// Lifting the last finger ends the pinch. POINTER_UP leaves touchMode at 2, but the
			// pointer count check skips one-finger moves.
			touchMode = 0;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			break;
		}

		return true;
	}
}
