package com.galnovio.graphlibray.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galnovio.graphlibray.util.FileUtils;
import com.galnovio.graphlibray.view.stroke.api.Pen;
import com.galnovio.graphlibray.view.stroke.pen.Eraser;
import com.galnovio.graphlibray.view.stroke.pen.RegionPen;

/**
 * The brushes that touch up a cut-out by hand, over GrabCutView's result: the eraser (mode 2)
 * makes the cut-out transparent where it goes, the daub (mode 5) paints the source photo back in.
 * The cut-out is drawn in the render rect (view pixels) over the faded source; each stroke is a
 * step of the session shared with GrabCutView, so undo and redo go over both tools' steps.
 */
public class MattingView extends View {

	/** Told to hide the brush size bubble while a stroke is drawn and to show it after. */
	public interface BubbleListener {
		void showBubble();

		void hideBubble();
	}

	/** Told when a finger touches the image and when it leaves. */
	public interface TouchListener {
		void onTouchStart();

		void onTouchEnd();
	}

	public static final int MODE_ERASER = 2;
	public static final int MODE_DAUB = 5;

	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	private final Paint sourcePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Canvas bufferCanvas = new Canvas();
	private Bitmap sourceBitmap;
	private Bitmap currentBitmap;
	private Rect renderRect = new Rect();
	private float scale = 1;
	private GrabCutSession session;
	private BubbleListener bubbleListener;
	private int mode = MODE_ERASER;
	private int brushSize;
	private boolean changed;
	private Pen pen;

	public MattingView(Context context) {
		this(context, null);
	}

	public MattingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The source shows through faintly, so the daub's reach can be seen.
		sourcePaint.setAlpha(80);
		brushSize = (int) (20 * context.getResources().getDisplayMetrics().density);
	}

	public final void setBubbleListener(BubbleListener listener) {
		bubbleListener = listener;
	}

	public final void setSession(GrabCutSession session) {
		this.session = session;
	}

	public final void setSourceBitmap(Bitmap bitmap) {
		sourceBitmap = bitmap;
		invalidate();
	}

	public final Bitmap getSourceBitmap() {
		return sourceBitmap;
	}

	/** Takes a copy of the cut-out to work on (the caller keeps its own). */
	public final void updateBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		FileUtils.recycleBitmap(currentBitmap);
		currentBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		changed = false;
		invalidate();
	}

	public final Bitmap getCurrentBitmap() {
		return currentBitmap;
	}

	public final Rect getRenderRect() {
		return renderRect;
	}

	/** Where the image is drawn, in view pixels (copied). */
	public final void setRenderRect(Rect rect) {
		if (rect != null) {
			renderRect = new Rect(rect);
		}
	}

	public final float getScale() {
		return scale;
	}

	public final void setScale(float scale) {
		this.scale = scale;
	}

	/** Shows the image at the render rect and scale set. */
	public final void updateMatrix() {
		invalidate();
	}

	/** True once a stroke, undo or redo has changed the cut-out since it was handed in. */
	public final boolean hasChanged() {
		return changed;
	}

	/** MODE_ERASER (2) or MODE_DAUB (5); other values are ignored. */
	public final void setMode(int mode) {
		if (mode == MODE_ERASER || mode == MODE_DAUB) {
			this.mode = mode;
		}
	}

	/** The brush's width in view pixels. */
	public final void setBrushSize(int size) {
		if (size > 0) {
			brushSize = size;
		}
	}

	public final void undo() {
		if (session != null && session.canUndo()) {
			session.undo();
			loadStep();
		}
	}

	public final void redo() {
		if (session != null && session.canRedo()) {
			session.redo();
			loadStep();
		}
	}

	/** The session's current step; before the first step, an empty cut-out. */
	private void loadStep() {
		if (currentBitmap == null) {
			return;
		}
		Bitmap step;
		if (session.canUndo()) {
			step = session.loadCurrentBitmap();
		} else {
			step = Bitmap.createBitmap(currentBitmap.getWidth(), currentBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		}
		if (step != null) {
			FileUtils.recycleBitmap(currentBitmap);
			currentBitmap = step;
			changed = true;
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		if (sourceBitmap != null) {
			canvas.drawBitmap(sourceBitmap, null, renderRect, sourcePaint);
		}
		if (currentBitmap != null) {
			canvas.drawBitmap(currentBitmap, null, renderRect, bitmapPaint);
		}
	}

	/** View pixels to cut-out pixels. */
	private float bitmapScale() {
		return (float) currentBitmap.getWidth() / Math.max(1, renderRect.width());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (currentBitmap == null || renderRect.isEmpty()) {
			return false;
		}
		float ratio = bitmapScale();
		float x = (event.getX() - renderRect.left) * ratio;
		float y = (event.getY() - renderRect.top) * ratio;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (bubbleListener != null) {
					bubbleListener.hideBubble();
				}
				pen = newPen((int) Math.max(1, brushSize * ratio));
				bufferCanvas.setBitmap(currentBitmap);
				pen.touchDown(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				if (pen != null) {
					pen.touchMove(x, y);
					pen.draw(bufferCanvas);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (pen != null) {
					pen.touchUp(x, y);
					if (pen.hasDrawn()) {
						pen.draw(bufferCanvas);
						changed = true;
						if (session != null) {
							session.saveStep(currentBitmap, null, null);
						}
					}
					pen = null;
				}
				if (bubbleListener != null) {
					bubbleListener.showBubble();
				}
				break;
			default:
				break;
		}
		invalidate();
		return true;
	}

	/** The eraser, or the daub: a pen whose paint is the source photo at the cut-out's size. */
	private Pen newPen(int size) {
		if (mode == MODE_DAUB && sourceBitmap != null) {
			RegionPen daub = new RegionPen(size, Color.BLACK, Paint.Style.STROKE);
			BitmapShader shader = new BitmapShader(sourceBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			Matrix matrix = new Matrix();
			matrix.setScale((float) currentBitmap.getWidth() / sourceBitmap.getWidth(),
					(float) currentBitmap.getHeight() / sourceBitmap.getHeight());
			shader.setLocalMatrix(matrix);
			daub.getPaint().setShader(shader);
			return daub;
		}
		return new Eraser(size);
	}
}
